/*
 * Converts an EC5 reading, first passed through UnityDecagonEC5InputSignal, into soil water
 * content in percent using a power-law permittivity fit. Results of zero or less, or above 110,
 * become NaN, and a non-zero id is recorded as the row it was derived from.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * DecagoonEC5 moisture function
 * 
 */

public class DecagonEC5Moisture implements IFunction {

	/**
	 * Er = (7.22284452648411E-05 (1000 V)^1.67835299512564 + 0.0806615628327801)^2
	 * WC = 100 (SQRT(Er) - 1.412704254) / 7.8622796
	 */
	private static Double soilMoisture(Double volts) {
		double eps = Math.pow(0.0000722284452648411 * Math.pow(1000. * volts, 1.67835299512564) + 0.0806615628327801, 2.);
		// When the inner sum is non-negative, the square root undoes the squaring above. For
		// example, 0.5 V gives an inner sum of about 2.527 and a water content of about 14.2 %.
		return 100 * (Math.sqrt(eps) - 1.412704254) / 7.8622796;
	}
	
	UnityDecagonEC5InputSignal testMoistureSignal = null;
	
	public DecagonEC5Moisture(Logger logger) {
		testMoistureSignal = new UnityDecagonEC5InputSignal(logger);
	}

	/**
	 * 
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 * 
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		DataValue d = (DataValue) testMoistureSignal.convert(dataObjects, previousDataObject);
		if(d == null){
			return null;
		}
		d.setDatavalue(soilMoisture(d.getDatavalue()));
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
