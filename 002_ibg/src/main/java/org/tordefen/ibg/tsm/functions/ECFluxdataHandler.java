package org.tordefen.ibg.tsm.functions;

import java.util.ArrayList;
import java.util.List;

import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.commons.singletons.PropertyHandler;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.datavalues.QualifierGroup;
import org.tordefen.ibg.tsm.cache.QualifierGroupIdCache;
import org.tordefen.ibg.tsm.utils.DataCache;
import org.tordefen.ibg.tsm.utils.Logging;

/**
 * This handler creates qualifier groups from qualifiers. A qualifer given as numeric value (0-2) will be rewritten
 * either as "OK (good)", "OK (moderate)", or "Bad (bad quality)". To do so, this handler assumes that the
 * qualifiers are given as DataValue objects. Additionally, it calculates an absolute uncertainty if relative
 * uncertainties are given together with the numeric qualifiers.
 *
 */
public class ECFluxdataHandler implements IFunction {

    private String[] groupReadErrorMsg = new String[]{"DE%Kann id $1 nicht in der Tabelle qualifiergroups finden.",
	    "EN%Cannot find id $1 in table qualifiergroups."};

    private static List<QualifierGroup> qualifiergroups = null; // no thread safety

    public ECFluxdataHandler(Logging logging, DataCache tableContents) {
    }

    @Override
    public Object convert(Object[] dataObjects, Object previousDataObject) throws Exception {
	if (dataObjects != null && dataObjects.length >= 2) {
	    if (qualifiergroups == null) {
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
		try {
		    Double u1 = ((DataValue) dataObjects[2]).getDatavalue() * currentValue.getDatavalue() / 100;
		    Double u2 = ((DataValue) dataObjects[3]).getDatavalue() * currentValue.getDatavalue() / 100;
		    if (u1 == null || Double.isNaN(u1)) {
			u1 = 0.0;
		    }
		    if (u2 == null || Double.isNaN(u2)) {
			u2 = 0.0;
		    }
		    Double absoluteUncertainty = Math.sqrt(u1 * u1 + u2 * u2);
		    if (Double.isInfinite(absoluteUncertainty) || Double.isNaN(absoluteUncertainty)) {
			currentValue.setDatavalueaccuracy(null);
		    } else {
			currentValue.setDatavalueaccuracy(absoluteUncertainty);
		    }
		} catch (Exception e) {
		    currentValue.setDatavalueaccuracy(null);
		}
	    }

	    // next must be quality assignations
	    try {
		Integer i = ((DataValue) dataObjects[1]).getDatavalue().intValue();

		QualifierGroup g = qualifiergroups.get(i);
		currentValue.setQualifierGroup(g);
	    } catch (Exception e) {
		e.printStackTrace();
		currentValue.setQualifierGroup(null);
	    }
	    return currentValue;
	} else {
	    return null;
	}
    }

    public void setVariableNames(ArrayList<String> variableNames) {
    }

    /*
     * Gets qualifiergroups that could be assigned from the configured ids 
     */
    private void presetGroups() throws Exception {
	try {
	    qualifiergroups = new ArrayList<QualifierGroup>();
	    QualifierGroup g = QualifierGroupIdCache.getObject(Long.valueOf(PropertyHandler.getProperty("QualifiergroupOkGoodId")));
	    if (g == null) {
		throw new Exception(LanguageHandler.getString(groupReadErrorMsg));
	    }
	    qualifiergroups.add(g);
	    g = QualifierGroupIdCache.getObject(Long.valueOf(PropertyHandler.getProperty("QualifiergroupOkModerateId")));
	    if (g == null) {
		throw new Exception(LanguageHandler.getString(groupReadErrorMsg));
	    }
	    qualifiergroups.add(g);
	    g = QualifierGroupIdCache.getObject(Long.valueOf(PropertyHandler.getProperty("QualifiergroupBadBadqualityId")));
	    if (g == null) {
		throw new Exception(LanguageHandler.getString(groupReadErrorMsg));
	    }
	    qualifiergroups.add(g);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw e;
	}
    }
}
