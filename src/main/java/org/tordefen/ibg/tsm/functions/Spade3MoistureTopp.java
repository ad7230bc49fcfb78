/*
 * Converts a SPADE voltage into volumetric soil moisture. The input first passes through
 * UnitySpade3MoistureInputSignal, and a null result from it ends the conversion. The voltage is
 * turned into a permittivity, the cubic polynomial gives a percentage, out-of-range results become
 * NaN, and the source id is recorded.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Description:
 * 
 *  register logger value (first operand)
	volumetric soil moisture [%]=100*(-0.053 + 0.0292*ε - 0.00055*ε^2 + 4.3x10-6*ε^3)
	
	ε=-0.28853 + 1/(-0.16237+0.382257/volt)
	
	Values outside (0, 110] are set to NaN.
*
 */
public class Spade3MoistureTopp implements IFunction {
	private static Double soilMoisture(Double volts){
		// Example: 1 V gives ε ≈ −0.28853 + 1/0.219887 ≈ 4.259, which the polynomial turns into
		// about 6.2 %.
		double eps=-0.28853+1/(-0.16237+0.382257/volts);
		return(100*(4.3e-6*eps*eps*eps - 0.00055*eps*eps + 0.0292*eps - 0.053));
	};
	
	UnitySpade3MoistureInputSignal testMoisture=null;
	
	public Spade3MoistureTopp(Logger logger) {
		testMoisture=new UnitySpade3MoistureInputSignal(logger);
	}
	
	@Override
	public Object convert(Object []dataObjects,Object previousDataObject) {
		DataValue d=(DataValue) testMoisture.convert(dataObjects, previousDataObject);
		if(d==null) return null;
		d.setDatavalue(soilMoisture(d.getDatavalue()));
		// A NaN result fails both comparisons and stays NaN; for example, 120 % becomes NaN.
		if ((d.getDatavalue()<=0) || (d.getDatavalue()>110)) d.setDatavalue(Double.NaN);
		// Ids of null or 0 are not recorded as the source.
		if(d.getId()!=null && d.getId()!=0) d.setDerivedfrom(Long.toString(d.getId()));
		return d;
	}
}
