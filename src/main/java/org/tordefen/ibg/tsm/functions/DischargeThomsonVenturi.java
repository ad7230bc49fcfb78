package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;

/**
 * Suitable conversion of water level to discharge using either the so called Thomson 
 * weir or the so called Venturi - type ISA 1932 Nozzle, depending on the size of the water level
 * above the physical floor of the water flow.
 *
 */
public class DischargeThomsonVenturi implements IFunction{

	protected Logger logger = null;
	
	public DischargeThomsonVenturi(Logger logger) {
		this.logger = logger;
	}
	/**
	 * Convert from water level to discharge rate.
	 * dataObjects is expected array of length 2.
	 * return Double[2]; the discharge is not computed, so both entries are NaN.
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 */
	@Override
	public Double[] convert(Object[] dataObjects, Object previousDataObject) throws Exception{
		// Exactly two inputs are required. Null or any other count still yields a two-element NaN
		// array, never null, so callers can always index both entries.
		if(dataObjects == null || dataObjects.length != 2){
			return new Double [] {Double.NaN, Double.NaN};
		}
		//These could be put to the constructor, too.
		DischargeThomson thomson = new DischargeThomson(logger);
		DischargeVenturi venturi = new DischargeVenturi(logger);
		Double discharge = Double.NaN;
		return new Double [] {discharge, Double.NaN};
	}
}
