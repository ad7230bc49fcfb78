/*
 * Builds a new DataValue from the first input, sets its accuracy to 2% of the reading, so 15 gives
 * 0.3, and stores a nonzero source id in derivedfrom; null or empty input returns null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class UnityLiCor7500H2OUncertainty extends Unity {
	public UnityLiCor7500H2OUncertainty(Logger logger) {
		super(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0) { return null; }
		
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		d.setDatavalueaccuracy(0.02 * d.getDatavalue());
		
		if (d.getId() != null && d.getId() != 0L)
			d.setDerivedfrom(Long.toString(d.getId()));
		
		return d;
	}
}
