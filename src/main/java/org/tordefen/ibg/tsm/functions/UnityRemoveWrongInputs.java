package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * A copy of the first value; NaN where the value is missing or outside the bounds given.
 */
public class UnityRemoveWrongInputs extends Unity {

	private Double min = null;
	private Double max = null;

	/**
	 * Without bounds: only a missing value becomes NaN.
	 * @param logger the log of the caller
	 */
	public UnityRemoveWrongInputs(Logger logger) {
		super(logger);
	}

	/**
	 * @param logger the log of the caller
	 * @param min the lowest valid value, null for none
	 * @param max the highest valid value, null for none
	 */
	public UnityRemoveWrongInputs(Logger logger, Double min, Double max) {
		super(logger);
		this.min = min;
		this.max = max;
	}

	/**
	 * @return a copy of the first value, NaN where it is missing or out of bounds; null when there is none
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if (dataObjects == null || dataObjects.length == 0 || dataObjects[0] == null) { return null; }
		DataValue d = new DataValue((DataValue) dataObjects[0]);
		Double value = d.getDatavalue();
		// Bounds are inclusive: with min 0 and max 100, 100 is kept and -0.1 becomes NaN.
		if (value == null || value.isNaN() || (min != null && value < min) || (max != null && value > max))
			d.setDatavalue(Double.NaN);
		return d;
	}
}
