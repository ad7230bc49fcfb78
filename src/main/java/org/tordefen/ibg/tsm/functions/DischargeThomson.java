package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Conversion of water level to discharge using the so called Thomson weir
 *
 */
public class DischargeThomson implements IFunction{

	protected Logger logger = null;
	
	public DischargeThomson(Logger logger) {
		this.logger = logger;
	}
	/**
	 * Convert from water level to discharge rate
	 * dataObjects is expected array of length 1.
	 * in Level [m]
	 * return Q[m^3/s]
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if(dataObjects == null || dataObjects.length == 0){
			return null;
		}		
		// Only the first element is used, and any further entries are ignored.
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		// The level's accuracy does not carry over to a discharge, so it is cleared.
		d.setDatavalueaccuracy(null);
		//Discard negative dh
		if(d.getDatavalue() >= 0){
			// Example: h = 0.2 m gives 0.0146 × 0.01789, about 0.00026 m³/s. Negative or NaN
			// levels become NaN.
			d.setDatavalue(0.0146 * Math.pow(d.getDatavalue(), 2.5));	
		}else{
			d.setDatavalue(Double.NaN);
		}
		return d;
	}

}
