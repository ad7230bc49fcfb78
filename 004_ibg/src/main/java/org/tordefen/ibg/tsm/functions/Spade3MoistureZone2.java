package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class Spade3MoistureZone2 implements IFunction {
	// converts the sensor voltage to a dielectric permittivity and that to soil moisture in percent
	private static Double soilMoisture(Double volts) {
		double eps = -0.28853+1/(-0.16237+0.382257/volts);
		return 100*(Math.sqrt(eps)-1.5694674)/7.8622796;
	}
	
	UnitySpade3MoistureInputSignal testMoisture=null;

	public Spade3MoistureZone2(Logger logger) {
		testMoisture = new UnitySpade3MoistureInputSignal(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		DataValue d = (DataValue) testMoisture.convert(dataObjects, previousDataObject);
		if (d==null) return null;
		
		d.setDatavalue(soilMoisture(d.getDatavalue()));
	
		if (d.getDatavalue()<=0 || d.getDatavalue()>110)
			d.setDatavalue(Double.NaN);
		
		if (d.getId() != null && d.getId() != 0L)
			d.setDerivedfrom(Long.toString(d.getId()));
		return d;
	}
}
