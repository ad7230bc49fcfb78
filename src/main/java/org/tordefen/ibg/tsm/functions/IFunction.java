package org.tordefen.ibg.tsm.functions;

/**
 * A sensor function: makes the stored value of a logger value (a conversion, an uncertainty, a check).
 * The class named by SensorComponent.function.code is built with its (org.apache.log4j.Logger) or
 * no-argument constructor.
 */
public interface IFunction {

	/**
	 * @param dataObjects the inputs, DataValues; the first is the main input
	 * @param previousDataObject the previous value of the same series, or null
	 * @return the result (mostly a new DataValue), or null for no result
	 * @throws Exception when the result can not be made
	 */
	public Object convert(Object[] dataObjects, Object previousDataObject) throws Exception;
}
