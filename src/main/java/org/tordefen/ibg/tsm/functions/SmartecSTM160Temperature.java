/*
 * Converts an STM160 voltage into soil temperature. The input first passes through
 * UnitySmartecSTM160InputSignal, and a null result from it ends the conversion. The voltage is
 * then mapped linearly, and the source id is recorded.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Description:
 * Smartec STM160 Soil Temperature
 * temperature [°C] = 100 x voltage [V] - 40
 *
 *
 */
public class SmartecSTM160Temperature implements IFunction {

	UnitySmartecSTM160InputSignal testTemperature=null;

	private static Double soilTemperature(Double volts){
		// Example: 0.5 V gives 100 × 0.5 − 40 = 10 °C, and 0 V gives −40 °C.
		return 100.0*volts-40;
	};

	public SmartecSTM160Temperature(Logger logger) {
		testTemperature=new UnitySmartecSTM160InputSignal(logger);
	}

	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		DataValue d=(DataValue) testTemperature.convert(dataObjects, previousDataObject);
		if(d==null) return null;
		d.setDatavalue(soilTemperature(d.getDatavalue()));
		// Ids of null or 0 are not recorded as the source.
		if(d.getId()!=null && d.getId()!=0) d.setDerivedfrom(Long.toString(d.getId()));
		return d;
	}
}
