package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Campbell AST3 Ultra-Sonic Anemometer. If there's a logger diagnoser signal and that is >0, the ultrasonic
 * anemometer must have a problem preventing reliable measurements.
 * Thusly ignore that data.
 *
 */
public class CampbellCSAT3Wind implements IFunction{

	public CampbellCSAT3Wind(Logger logger) {
	}

	/**
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject){
		if(dataObjects == null || dataObjects.length == 0){
			return null;
		}
		int diagPosition = -1;
		int windPosition = -1;
		for (int i = 0; i < dataObjects.length; i++) {
			// The match is a case-insensitive substring test. The diagnosis test runs first, so a
			// code containing both words counts as a diagnosis signal. If several entries match,
			// the last one wins.
			if(((DataValue) dataObjects[i]).getVariable().getCode().toLowerCase().contains("loggerdiagnosiswarning")){
				diagPosition = i;
			}else if (((DataValue) dataObjects[i]).getVariable().getCode().toLowerCase().contains("wind")){
				windPosition = i;				
			}
		}
		// A missing diagnosis signal does not block the wind value. Only a value above zero
		// discards it. A NaN diagnosis also passes, because NaN > 0 is false.
		if(diagPosition >= 0){
			if(((DataValue)dataObjects[diagPosition]).getDatavalue() > 0){
				return null;
			}
		}
		// Without a wind entry there is nothing to return.
		if(windPosition < 0){
			return null;
		}
		return new DataValue((DataValue) dataObjects[windPosition]);
	}

}
