package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/** Accuracy will be set
 * to be the maximum of
 * 10% of value or +-2 mg/l.*/
public class UnityYSI6884NitrateUncertainty extends Unity {
	
	public UnityYSI6884NitrateUncertainty(Logger logger) {
		super(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if(dataObjects == null || dataObjects.length==0) {
			return null;
		}
		// The copy gets an accuracy of 10% of the value, never below 2.0. For example, 30 gives
		// 3.0, and 12 gives 2.0 because 1.2 is under the floor.
		DataValue d = new DataValue((DataValue)dataObjects[0]);
		d.setDatavalueaccuracy(Math.max(0.1*d.getDatavalue(),2.0));
		return d;
	}

}
