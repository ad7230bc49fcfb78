/*
 * Builds a new DataValue from the first input and assigns an accuracy from a step table keyed on
 * the reading; a null or empty input array returns null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class UnityWXT520TemperatureUncertainty extends Unity {
	public UnityWXT520TemperatureUncertainty(Logger logger) {
		super(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0) { return null; }
		
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		
		// Bands have inclusive upper bounds tested in order, so 0.0 gets 0.25 and 25 gets 0.35; a
		// NaN reading fails every test and falls to the last branch, 0.7.
		if (d.getDatavalue() <= -20.0) {
			d.setDatavalueaccuracy(0.2);
		} else if(d.getDatavalue() <= 0.0) {
			d.setDatavalueaccuracy(0.25);
		} else if(d.getDatavalue() <= 20.0) {
			d.setDatavalueaccuracy(0.3);
		} else if(d.getDatavalue() <= 30.0) {
			d.setDatavalueaccuracy(0.35);
		} else if(d.getDatavalue() <= 40.0) {
			d.setDatavalueaccuracy(0.4);
		} else if(d.getDatavalue() <= 50.0) {
			d.setDatavalueaccuracy(0.5);
		} else {
			d.setDatavalueaccuracy(0.7);
		}
		
		return d;
	}
}
