package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * The identity: a copy of the first value.
 */
public class Unity implements IFunction {

	/**
	 * The log of the caller, used by the subclasses.
	 */
	protected Logger logger;

	/**
	 * @param logger the log of the caller
	 */
	public Unity(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @return a copy of the first value, or null when there is none
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) throws Exception {
		// A null first element also returns null rather than failing in the copy.
		if (dataObjects == null || dataObjects.length == 0 || dataObjects[0] == null) { return null; }
		return new DataValue((DataValue) dataObjects[0]);
	}
}
