/*
 * Builds a new DataValue from the first input and replaces a value of exactly 0.0 with NaN,
 * passing every other value through; a null or empty input array returns null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class UnitySmartecSTM160InputSignal extends Unity {
	public UnitySmartecSTM160InputSignal(Logger logger) {
		super(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0) { return null; }
		
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		
		if (d.getDatavalue()==0.0) d.setDatavalue(Double.NaN);
		
		return d;
	}
}
