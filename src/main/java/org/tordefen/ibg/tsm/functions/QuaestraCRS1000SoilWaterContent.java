package org.tordefen.ibg.tsm.functions;

import java.util.ArrayList;

import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Conversion of neutron count rate to soil water content.
 */
public class QuaestraCRS1000SoilWaterContent implements IFunction{

	private int referenceValue = -1;
	/**
	 * @param referenceValue reference neutron count rate
	 */
	public QuaestraCRS1000SoilWaterContent(int referenceValue) {
		this.referenceValue = referenceValue;
	}
	/**
	 * Invoke generation of one value.
	 * dataObjects is expected to have two components.
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		// Exactly two inputs are required; any other count gives null.
		if(dataObjects == null || dataObjects.length != 2){
			return null;
		}
		DataValue currentValue = new DataValue((DataValue) dataObjects[0]);
		currentValue.setDatavalueaccuracy(null);
		currentValue.setQualifierGroup(null);
		
		double maxValue = Double.NEGATIVE_INFINITY;
		// An input whose qualifier code is exactly "e" (in any case) is left out of the maximum.
		// Null, NaN and infinite values are also left out.
		for (int col = 0; col < dataObjects.length; col++){
			DataValue d = (DataValue) dataObjects[col];
			//Reflect the elderly case of qualifier group belongs to non-qualifier column and
			//does not have these column names:
			if(d != null && d.getQualifierGroup() != null &&
					d.getQualifierGroup().getQualifier().getCode().toLowerCase().matches("e")){
				currentValue.setQualifierGroup(d.getQualifierGroup());
			}else if (
					d != null && !Double.isNaN(d.getDatavalue()) && !Double.isInfinite(d.getDatavalue())
					){
				maxValue = Math.max(maxValue, d.getDatavalue());
			}
		}
		// With no usable input the maximum stays at negative infinity, and the result is NaN.
		if(Double.isInfinite(maxValue)){
			currentValue.setDatavalue(Double.NaN);
		}else{
			// For example, reference 1000 and maximum 800 give 100 * (0.0808 / (0.8 - 0.372) -
			// 0.115) ≈ 7.38. The result grows without bound as the ratio nears 0.372.
			currentValue.setDatavalue(100 * (0.0808/(maxValue/referenceValue - 0.372)-0.115));				
		}
		currentValue.setQualifierGroup(null);
		return currentValue;
	}
	public void setVariableNames(ArrayList<String> variableNames) {
	}
}
