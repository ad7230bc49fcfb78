/*
 * Builds a new DataValue from the first input, gives it a fixed accuracy of 1.5 and stores a
 * nonzero source id in derivedfrom; a null or empty input array returns null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class UMSTS1PressureUncertainty extends Unity {
	public UMSTS1PressureUncertainty(Logger logger) {
		super(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0) { return null; }
		
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		d.setDatavalueaccuracy(1.5);
		
		if (d.getId() != null && d.getId() != 0L)
			d.setDerivedfrom(Long.toString(d.getId()));

		return d;
	}
}
