package org.tordefen.ibg.tsm.functions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.datavalues.QualifierGroup;
import org.tordefen.ibg.tsm.Constants;
import org.tordefen.ibg.tsm.Messages;
import org.hibernate.Session;

/**
 * This handler creates qualifier groups from qualifiers. A qualifer given as numeric value (0-2) will be rewritten
 * either as "OK (good)", "OK (moderate)", or "Bad (bad quality)". To do so, this handler assumes that the
 * qualifiers are given as DataValue objects. Additionally, it calculates an absolute uncertainty if relative
 * uncertainties are given together with the numeric qualifiers.
 * <p>
 * Handle fluxdata signals: Combine two relative uncertainties into an absolute uncertainty and
 * set a qualifier group defining the quality of the resulting value.
 * Status 0: good
 * Status 1: moderate
 * Status 2: bad
 *
 */
public class ECFluxdataHandler implements IFunction{

	private String[] GroupReadErrorMsg = new String[] {
			"DE%Kann id $1 nicht in der Tabelle qualifiergroups finden.",
			"EN%Cannot find id $1 in table qualifiergroups.",
	};

	/**
	 * Static, so the cache is shared by all instances. The list index is the status value: 0 good,
	 * 1 moderate, 2 bad. It is null until the first load, and set back to null after a failed load
	 * so the next convert retries.
	 */
	private static List<QualifierGroup> qualifiergroups = null;

	protected Logger logger = null;
	
	public ECFluxdataHandler(Logger logger) {
		if(logger == null){
			this.logger = Logger.getRootLogger();
		}else{
			this.logger = logger;
		}
	}
	/**
	 * dataObjects is expected array of length 4. 0 value, 1 status, 2 relative error [%], 3 relative error [%].
	 * With length 2 or 3 (value and status) no uncertainty is set.
	 * The order of these is defined in the odm.function table, specifying derived and input variables.
	 * 
	 * Will also set a qualifiergroup to the datavalue, selected by the status value.
	 * accuracy = sqrt(u1^2 + u2^2) with u = error * value / 100
	 * @see org.tordefen.ibg.tsm.functions.IFunction#convert(java.lang.Object[], java.lang.Object)
	 */
	@Override
	public Object convert(Object[] dataObjects, Object previousDataObject) throws Exception{
		// At least the value and the status are needed; otherwise there is no result.
		if(dataObjects == null || dataObjects.length < 2){
			return null;
		}
		if(this.qualifiergroups == null){
			// initialize groups once for all rows
			presetGroups();
		}
		// first element must be value
		DataValue currentValue = new DataValue((DataValue) dataObjects[0]);
		currentValue.setDatavalueaccuracy(null);
		// qualifier group will be set later
		currentValue.setQualifierGroup(null);
		// next must be uncertainties, if available
		if (dataObjects.length == 4) {
     	try{
     		// u = relative error [%] * value / 100. For example, value 200 with errors 5 and 10
     		// gives u1 = 10, u2 = 20 and an accuracy of sqrt(500) ≈ 22.36.
     		Double u1 = ((DataValue) dataObjects[2]).getDatavalue() * currentValue.getDatavalue() / 100;
     		Double u2 = ((DataValue) dataObjects[3]).getDatavalue() * currentValue.getDatavalue() / 100;
     		// A NaN error counts as 0, so one missing error still leaves the other one as the
     		// uncertainty.
     		if(u1 == null || Double.isNaN(u1)){
     			u1 = 0d;
     		}
     		if(u2 == null || Double.isNaN(u2)){
     			u2 = 0d;
     		}
     		Double absoluteUncertainty = Math.sqrt(u1 * u1 + u2 * u2);
     		if(Double.isInfinite(absoluteUncertainty) || Double.isNaN(absoluteUncertainty)){
         		currentValue.setDatavalueaccuracy(null);
     		}else{
         		currentValue.setDatavalueaccuracy(absoluteUncertainty);
     		}
		}catch(Exception e){
     		currentValue.setDatavalueaccuracy(null);
		}
		}
		// next must be quality assignations
		try{
	     	// The status is truncated to int, so 1.7 becomes index 1. An index outside 0..2
	     	// throws, and the value is then returned without a qualifier group.
	     	Integer i = (int) (double) ((DataValue) dataObjects[1]).getDatavalue();
	    	QualifierGroup g = qualifiergroups.get(i);
	    	currentValue.setQualifierGroup(g);
		}catch(Exception e){
			e.printStackTrace();
	    	currentValue.setQualifierGroup(null);
		}
		return currentValue;
	}

	@SuppressWarnings("unused")
	public void setVariableNames(ArrayList<String> variableNames) {
		
	}
	/*
	 * Gets qualifiergroups that could be assigned from the configured ids 
	 */
	@SuppressWarnings("unchecked")
	private void presetGroups() throws Exception{
		Session session = null;
		try {
			qualifiergroups = new ArrayList<>();

			session = SessionManager.getInstance().getNewSession();
			List<QualifierGroup> l = session.createQuery("FROM QualifierGroup where id=" + Constants.QUALIFIERGROUPID_OK_GOOD).list();
			if(l == null || l.size() == 0){
				throw new Exception(Messages.getMessage(GroupReadErrorMsg));
			}
			qualifiergroups.add(l.get(0));

			l = session.createQuery("FROM QualifierGroup where id=" + Constants.QUALIFIERGROUPID_OK_MODERATE).list();
			if(l == null || l.size() == 0){
				throw new Exception(Messages.getMessage(GroupReadErrorMsg));
			}
			qualifiergroups.add(l.get(0));

			l = session.createQuery("FROM QualifierGroup where id=" + Constants.QUALIFIERGROUPID_BAD_BADQUALITY).list();
			if(l == null || l.size() == 0){
				throw new Exception(Messages.getMessage(GroupReadErrorMsg));
			}
			qualifiergroups.add(l.get(0));
			
		} catch (Exception e) {
			qualifiergroups = null;
			e.printStackTrace();
			throw e;
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
	
}
