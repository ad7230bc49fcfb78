/*
 * Builds a new DataValue from the first input and sets its accuracy to 5% of the reading plus 1.0,
 * so 100 gives 6.0; a null or empty input array returns null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class UnityYSI6560ConductivityUncertainty extends Unity {
	public UnityYSI6560ConductivityUncertainty(Logger logger) {
		super(logger);
	}
	
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0) { return null; }
		
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		d.setDatavalueaccuracy((0.05 * d.getDatavalue()) + 1.0);
		
		return d;
	}
}
