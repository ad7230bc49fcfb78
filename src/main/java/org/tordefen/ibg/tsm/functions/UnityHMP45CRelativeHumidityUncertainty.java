/*
 * Builds a new DataValue from the first input and sets its accuracy to 2% of the reading up to 90
 * and 3% above, so 80 gives 1.6 and 95 gives 2.85; null or empty input returns null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class UnityHMP45CRelativeHumidityUncertainty extends Unity {
	public UnityHMP45CRelativeHumidityUncertainty(Logger logger) {
		super(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0) { return null; }
		
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		
		if (d.getDatavalue() <= 90.0) {
			d.setDatavalueaccuracy(d.getDatavalue() * 0.02);
		} else {
			d.setDatavalueaccuracy(d.getDatavalue() * 0.03);
		}
		
		return d;
	}
}
