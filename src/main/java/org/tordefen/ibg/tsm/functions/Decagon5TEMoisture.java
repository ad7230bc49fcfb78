package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Decagon 5TE moisture function
 * 
 */

public class Decagon5TEMoisture implements IFunction {

	/**
	 * Er = 23.3607840029621 V - 1.29167259236233
	 * 
	 * and finally:
	 * 
	 * WC = 100 (SQRT(23.3607840029621 V - 1.29167259236233) - 1.412704254) /
	 * 7.8622796
	 */
	private static Double soilMoisture(Double volts) {
		// Example: 0.5 V gives eps 10.389 and about 23.0 %. Below about 0.141 V the result is 0 or
		// less. Below about 0.055 V eps is negative, so the square root is NaN.
		double eps = 23.3607840029621 * volts - 1.29167259236233;
		return 100 * (Math.sqrt (eps) -1.412704254) /7.8622796;
	}

	UnityDecagon5TEMoistureInputSignal testMoistureSignal = null;
	
	public Decagon5TEMoisture(Logger logger) {
		testMoistureSignal = new UnityDecagon5TEMoistureInputSignal(logger);
	}

	/**
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 * 
	 *      WC = 100 (SQRT(23.3607840029621 V - 1.29167259236233) - 1.412704254)
	 *      / 7.8622796
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		DataValue d = (DataValue) testMoistureSignal.convert(dataObjects, previousDataObject);
		if(d == null){
			return null;
		}
		d.setDatavalue(soilMoisture(d.getDatavalue()));
		// The range check must come after the conversion because it tests percent. Out-of-range
		// readings become NaN but keep their record. NaN fails both comparisons and passes through
		// unchanged.
		if (d.getDatavalue() <= 0. || d.getDatavalue() > 110) {
			d.setDatavalue(Double.NaN);
		}
		//Just in case the invoker has forgotten to take this into consideration:
		if(d.getId() != null && d.getId() != 0){
			d.setDerivedfrom(Long.toString(d.getId()));
		}

		return d;
	}
}
