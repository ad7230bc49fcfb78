package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Conversion of water level to discharge using the rectangular broad crested weir of type RBC 131704.
 * <p>
 * Conversion of water level values to runoff.
 * Approximation of Runoff Q at a rectangular broad crested weir of type RBC 131704
 * Q = 5,16e-07 * WL^3 + 0,00092 * WL^2 + 4,33e-02 * WL - 0,33211
 * WL is water level in mm
 *
 */
public class DischargeRBC131704 implements IFunction{

	protected Logger logger = null;
	
	public DischargeRBC131704(Logger logger) {
		this.logger = logger;
	}
	/**
	 * Convert from water level to discharge rate
	 * dataObjects is expected array of length 1.
	 * in Level, scaled by 10 to Level[mm]
	 * return Double[m^3/s]
	 * @param dataObjects only this first object is considered
	 * @param previousDataObject not used here
	 * @return a new DataValue with the discharge
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if(dataObjects == null || dataObjects.length == 0){
			return null;
		}
		// Works on a copy, so the input value is unchanged. The input's accuracy is not carried
		// into the discharge.
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		d.setDatavalueaccuracy(null);
		//scaling the level by 10 to mm to enable use of the given formula
		double waterLevel = d.getDatavalue() * 10.;
		// cubic rating curve; negative water levels or discharges become NaN
		d.setDatavalue(0.000000516 * Math.pow(waterLevel, 3) + 0.00092 * Math.pow(waterLevel, 2) + 0.0433 * waterLevel - 0.33211);
		// For example, a level of 10 gives WL 100 mm and Q = 0.516 + 9.2 + 4.33 - 0.33211 ≈ 13.71.
		// A level of 0 gives -0.33211 and therefore NaN. Levels below about 0.67 give a negative Q
		// and therefore NaN. A NaN level stays NaN.
		if(waterLevel < 0 || d.getDatavalue() < 0){
			d.setDatavalue(Double.NaN);
		}
		return d;
	}
}
