package org.tordefen.ibg.tsm.functions;

import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.tsm.cache.SiteCodeCache;
import org.tordefen.ibg.tsm.utils.DataCache;
import org.tordefen.ibg.tsm.utils.Logging;

/**
 * This function changes the entry from data provider that gives the number of the measuring site to the id of the SONE site.
 * 
 * 
 *
 */
public class SoilNetRollesbroich extends Unity {

    private static String[] cannotFindStationErrMsg1 = new String[]{"DE%Kann Kennung $1 nicht in der Stationtabelle finden.", "EN%CAnnot find code $1 in station table."};
    private static String[] processingStationDataErrMsg0 = new String[]{"DE%Probleme beim Abfragen der Stationstabelle", "EN%Problems querying  site table"};

    public SoilNetRollesbroich(Logging logging, DataCache tableContents) {
	super(logging, tableContents);
    }

    @Override
    public Object convert(Object[] dataObject, Object previousDataObject) throws Exception {
	if (dataObject == null || dataObject.length == 0) {
	    return null;
	}
	DataValue dataValue = new DataValue((DataValue) dataObject[0]);
	dataValue.setDatavalueaccuracy(null);

	if (dataValue.getDatavalue() != null && !Double.isNaN(dataValue.getDatavalue())) {
	    String code = null;
	    try {
		Integer stationNumber = dataValue.getDatavalue().intValue();
		if (stationNumber > 0) { // avoid site of zero
		    code = new StringBuilder("RO_S_").append(String.format("%03d", dataValue.getDatavalue().intValue())).toString(); // first look for surface site
		    Site site = SiteCodeCache.getObject(code);
		    if (site == null) {
			code = new StringBuilder("RO_B_").append(String.format("%03d", dataValue.getDatavalue().intValue())).toString(); // then look for base site
			site = SiteCodeCache.getObject(code);
		    }
		    if (site == null) {
			throw new Exception(LanguageHandler.getString(cannotFindStationErrMsg1, code));
		    }
		    dataValue.setDatavalue(site.getId().doubleValue());
		} else {
		    dataValue.setDatavalue(Double.NaN);
		}
		return dataValue;
	    } catch (Exception e) {
		getLogging().error(LanguageHandler.getString(processingStationDataErrMsg0));
		e.printStackTrace();
		throw e;
	    }
	} else {
	    dataValue.setDatavalue(Double.NaN);
	    return dataValue;
	}
    }
}
