package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Conversion of water level to discharge using the so called Venturi - type ISA 1932 Nozzle
 * Discharge [m³/s] = 0.234700999661566 x5M02 2 + 0.130562339667476 x5M02
 */
public class DischargeVenturi implements IFunction{

	protected Logger logger;
	
	public DischargeVenturi(Logger logger) {
		this.logger = logger;
	}
	/**
	 * Convert from water level to discharge rate
	 * dataObjects is expected array of length 1.
	 * in [m]
	 * return Q[m^3/s]
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 * 
	 * y = -2.85522198896342E-04 x3 + 6.81799264498377E-02 x2 + 
	 * 1.05293288954037E+00x - 1.26070721908570E+00
	 * for x greater equal 3 [m]
	 * 
	 * y = 0.234700999661566 x 2 + 0.130562339667476 x
	 * for x less than 3 [m] 
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if(dataObjects == null || dataObjects.length == 0){
			return null;
		}
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		d.setDatavalueaccuracy(null);
		//Discard negative dh
		if(d.getDatavalue() >= 3){
			d.setDatavalue(-0.000285522198896342 * Math.pow(d.getDatavalue(), 3) + 
					0.0681799264498377 * Math.pow(d.getDatavalue(), 2) +
					1.05293288954037 * d.getDatavalue()-1.2607072190857);
		}else if (d.getDatavalue() >= 0){
			// Example: h = 1 m gives 0.2347 + 0.1306, about 0.365 m³/s.
			d.setDatavalue(0.234700999661566 * Math.pow(d.getDatavalue(), 2) + 0.130562339667476 * d.getDatavalue());
		}else{
			// Negative and NaN levels become NaN, so the record is kept without a usable value.
			d.setDatavalue(Double.NaN);
		}
		return d;
	}

}
