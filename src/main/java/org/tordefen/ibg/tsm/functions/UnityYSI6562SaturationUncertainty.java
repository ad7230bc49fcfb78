/*
 * Builds a new DataValue from the first input and sets an accuracy that depends on which reading
 * band it falls in; a null or empty input array returns null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class UnityYSI6562SaturationUncertainty extends Unity {
	public UnityYSI6562SaturationUncertainty(Logger logger) {
		super(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0) { return null; }
		
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		
		// Up to 200 the floor of 0.02 wins below 1, so 0.5 gives 0.02 and 100 gives 2.0; 300 gives
		// 18; readings above 500 or NaN get no accuracy set here.
		if (d.getDatavalue() <= 200.0) {
			d.setDatavalueaccuracy(Math.max(0.02, (0.02 * d.getDatavalue())));//max(0.02, 2% of reading)
		} else if (d.getDatavalue() > 200 && d.getDatavalue() <= 500) {
			d.setDatavalueaccuracy(0.06 * d.getDatavalue());//6% of reading
		}


		return d;
	}

}
