package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Calibration functions for the volumetric soil moisture measurements gained from CS616 MOisture sensors
 * 
 */

public class CampbellCS616Moisture implements IFunction {

	public CampbellCS616Moisture(Logger logger) {
	}

	/**
	 * Calibration function for the soil moisture; moistures up to 0 give 0, above 100 give 100.
	 */

	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0) {
			return null;
		}
		// Works on a copy, so the input value is unchanged. NaN is returned as is, keeping its
		// accuracy.
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		if (Double.isNaN(d.getDatavalue())) {
			return d;
		}
		d.setDatavalueaccuracy(null);
		// Quadratic calibration scaled to percent. For example, a raw value of 20 gives (-0.0663 +
		// 20 * 0.0078) * 100 = 8.97. The result is then clamped to 0..100.
		double val = (-0.0663 + d.getDatavalue()
			* (-0.0062 + d.getDatavalue() * 0.0007)) * 100.;
		d.setDatavalue(val);
		if (d.getDatavalue() <= 0.) {
			d.setDatavalue(0.);
		} else if (d.getDatavalue() > 100.) {
			d.setDatavalue(100.);
		} else {
			d.setDatavalue(val);
		}
		return d;
	}

}
