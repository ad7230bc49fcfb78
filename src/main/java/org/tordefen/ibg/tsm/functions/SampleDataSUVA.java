package org.tordefen.ibg.tsm.functions;

import java.util.ArrayList;

import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * Description:
 * '
 * '	General example of a function with two parameters.
 * '
 * '
 * register logger value (first operand)
 * warte/hole zweite Variable 
 * dividiere erste durch die zweite Variable 
 *
 *
 */
public class SampleDataSUVA implements IFunction {

	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) {
		if(dataObjects==null) return null;
		if(dataObjects.length!=2) return null;
		DataValue d0=((DataValue)dataObjects[0]);
		DataValue d1=((DataValue)dataObjects[1]);
		// The copy carries over the first operand's other fields, and its value starts as NaN so
		// that any early return reports no result.
		DataValue currentValue=new DataValue((DataValue)dataObjects[0]); 
		currentValue.setDatavalue(Double.NaN);
		currentValue.setDatavalueaccuracy(null);
		if(d1.getQualifierGroup()!=null) currentValue.setQualifierGroup(d1.getQualifierGroup());
		Double result=null;
		try{ 
			result=d0.getDatavalue()/d1.getDatavalue();
		}
		catch(Exception e){
			return currentValue;
		}
		// Dividing by zero gives infinity rather than an exception. Infinite results are
		// discarded, so the value stays NaN.
		if(!Double.isInfinite(result)) currentValue.setDatavalue(result);
		return currentValue;
	}

	public void setVariableNames(ArrayList<String> variableNames) {
	}
}
