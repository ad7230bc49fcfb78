/*
 * Passes a Spade3 temperature reading through UnitySpade3TemperatureInputSignal, returns null if
 * that filter does, maps the value linearly to a temperature and stores a nonzero source id in
 * derivedfrom.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class Spade3Temperature implements IFunction {	
	
	UnitySpade3TemperatureInputSignal testTemperature=null;

	/**
	 * Linear map volts*34.78-20, so 1.0 gives 14.78 and 0 gives -20.
	 */
	private static Double soilTemperature(Double volts) {
		return (volts*34.78-20);
	}
	
	public Spade3Temperature(Logger logger) {
		testTemperature = new UnitySpade3TemperatureInputSignal(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		DataValue d = (DataValue) testTemperature.convert(dataObjects, previousDataObject);
		if (d==null) return null;
		
		d.setDatavalue(soilTemperature(d.getDatavalue()));
		
		if (d.getId() != null && d.getId() != 0L)
			d.setDerivedfrom(Long.toString(d.getId()));
		return d;
	}

}
