package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/*
 * Converts voltages from Spade3 Soil Moisture Sensors to Soil Moisture in Percent
 *
 */
public class Spade3MoistureZone1 implements IFunction {
	/*
	 * Returns the soil moisture in percent computed from the sensor voltage 
	 */
	// converts the sensor voltage to a dielectric permittivity and that to soil moisture in percent
	private static Double soilMoisture(Double volts) {
		// Example: 1.0 V gives eps 4.259; above about 2.354 V the denominator turns negative, eps
		// goes negative and the square root yields NaN.
		double eps = -0.28853D + 1.0D / (-0.16237D + 0.382257D / volts);
		// Example: eps 4.259 gives 100 * (2.0638 - 1.180028) / 7.8622796 = 11.24 percent.
		double sm = 100.0D * (Math.sqrt(eps) - 1.180028D) / 7.8622796D;
		return sm;
	}
	
	UnitySpade3MoistureInputSignal testMoisture=null;

	public Spade3MoistureZone1(Logger logger) {
		testMoisture = new UnitySpade3MoistureInputSignal(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		DataValue d = (DataValue) testMoisture.convert(dataObjects, previousDataObject);
		if (d==null) return null;
		
		d.setDatavalue(soilMoisture(d.getDatavalue()));
	
		// NaN fails both comparisons, so it passes through unchanged as NaN.
		if (d.getDatavalue()<=0 || d.getDatavalue()>110)
			d.setDatavalue(Double.NaN);
		
		if (d.getId() != null && d.getId() != 0L)
			d.setDerivedfrom(Long.toString(d.getId()));
		return d;
	}
}
