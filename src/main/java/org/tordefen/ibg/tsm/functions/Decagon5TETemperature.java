package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Decagon5TETemperature function
 * 
 */

public class Decagon5TETemperature implements IFunction {

	UnityDecagon5TETemperatureInputSignal testTemperature = null;
	
	/**
	 * Soil temperature with non-calibrated version of the 5TE:
	 * TSOIL = 100x - 40
	 */

	private static Double soilTemperature(Double volts) {
		
		// Example: 0.4 V gives 0 and 0.5 V gives 10. The result is not range-checked.
		return 100.* volts - 40.;
	}
	public Decagon5TETemperature(Logger logger) {
		testTemperature = new UnityDecagon5TETemperatureInputSignal(logger);
	}

	/**
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 * 
	 *      TSOIL = 100 V - 40
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		// A null from the input-signal check means the reading was rejected, and that null is
		// passed on.
		DataValue d = (DataValue) testTemperature.convert(dataObjects, previousDataObject);
		if(d == null){
			return null;
		}
		d.setDatavalue(soilTemperature(d.getDatavalue()));
		//Just in case the invoker has forgotten to take this into consideration:
		if(d.getId() != null && d.getId() != 0){
			d.setDerivedfrom(Long.toString(d.getId()));
		}
		return d;
	}
}
