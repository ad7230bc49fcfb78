package org.tordefen.ibg.tsm.functions;

import java.util.Date;
import java.util.List;

import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.commons.singletons.PropertyHandler;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.storedprocedures.StoredProceduresWithStringResult;
import org.tordefen.ibg.odm.tables.cv.SampleType;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.datavalues.Qualifier;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.samples.Sample;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.odm.tables.sites.SitesLog;
import org.tordefen.ibg.tsm.cache.QualifierIdCache;
import org.tordefen.ibg.tsm.cache.SampleTypeIdCache;
import org.tordefen.ibg.tsm.cache.SourceIdCache;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.hibernate.Transaction;

/*
 *  This class is for auto sampler handling. It keeps a DataCache object that stores the previous sampler count. 
 *  Whenever the current count differs from the previous count and is not larger than the total number of 
 *  autosampler bottles, a new sample is created. The current sampler count is regarded as number of the 
 *  current sample bottle. The sample code is created with a call to the SQL procedure <i>generate_samplecode</i> 
 *  from the site code, the sample type abbreviation and the sampler count. The sample timestamp is one second 
 *  after the timestampto of the current datavalue. The sample source is taken from property AutoimporterSourceId.  
 *   
 */
public class SampleCountHandler extends Unity {

    private int numberOfBottles = 9999;
    private SampleType autoSampleType = null;
    private Qualifier autoSamplerQualifier = null;
    private Source autoSamplerSource = null;
    private String[] sitesLogMsg1 = new String[]{"DE%Neue Autosampler-Probe $1 erstellt.", "EN%New Autosample $1 created"};
    private String[] notificationErrorMsg1 = new String[]{"DE%Probleme bei der Erstellung von Benachrichtigungen für Probe $1", "EN%Problems creating notifications for sample $1"};
    private String[] cannotFindSampleTypeErrorMsg1 = new String[]{"DE%Kann Probentyp mit der ID $1 nicht in der Tabelle SampleType finden", "EN%Cannot find sample type id $1 in table SampleType"};
    private String[] cannotFindQualifierErrorMsg1 = new String[]{"DE%Kann Logbuchkategorie \"$1\" nicht in der Tabelle Qualifiers finden", "EN%Cannot find qualifier \"$1\" in table Qualifiers"};
    private String[] bottleNumberExceedErrorMsg1 = new String[]{"DE%Zählerwert des Autosamplers $1 größer als Flaschenzahl. Kann keine Probe erstellen.", "EN%Autosampler count larger than number of bottles. Cannot create sample."};
    private String[] sampleExistingErrMsg2 = new String[]{"DE%Es existiert bereits die Probe $1 mit Messzeitpunkt $2 in der Datenbank.", "EN%There is already the sample $1 from timestamp $2 in the database."};
    private String[] cannotFindSourceEntryErroMsg1 = new String[]{"DE%Kann Quelle mit Id $1 nicht in der Tabelle Source finden", "EN%Cannot find source id $1 in table Source"};
    private String[] functionCreatesNoSampleErrorMsg0 = new String[]{"DE%Rollback durchgeführt, da die Methode generate_samplecode keine Probennummer erstellt hat.", "EN%performed rollback because function generate_samplecode generates no sample number."};

    public SampleCountHandler(Logging logging) throws Exception {
	super(logging, null);
	Session s = SessionManager.getNewSession();
	autoSampleType = SampleTypeIdCache.getObject(Long.valueOf(PropertyHandler.getProperty("AutosamplerSampletypeId")));
	if (autoSampleType == null) {
	    throw new Exception(LanguageHandler.getString(cannotFindSampleTypeErrorMsg1, PropertyHandler.getProperty("AutosamplerSampletypeId")));
	}
	autoSamplerSource = SourceIdCache.getObject(Long.valueOf(PropertyHandler.getProperty("AutoimporterSourceId")));
	if (autoSamplerSource == null) {
	    throw new Exception(LanguageHandler.getString(cannotFindSourceEntryErroMsg1, PropertyHandler.getProperty("AutoimporterSourceId")));
	}
	autoSamplerQualifier = QualifierIdCache.getObject(Long.valueOf(PropertyHandler.getProperty("QualifierAutosamplerId")));
	if (autoSamplerQualifier == null) {
	    throw new Exception(LanguageHandler.getString(cannotFindQualifierErrorMsg1, PropertyHandler.getProperty("QualifierAutosamplerId")));
	}
	if (s.isOpen()) {
	    s.close();
	}
    }

    public Object convert(Object[] dataObject, Object previousDataObject) throws Exception {
	if (dataObject == null || dataObject.length == 0) {
	    return null;
	}
	Session session = null;
	try {
	    session = SessionManager.getNewSession();

	    DataValue d = new DataValue((DataValue) dataObject[0]);

	    if (getDataCache().getOldCount() == null) {
		List<DataValue> previous = d.getPreviousDatasets(dataObject[0], 1, session);
		if (previous != null) {
		    getDataCache().setOldCount(previous.get(0).getDatavalue().intValue());
		} else {
		    getDataCache().setOldCount(0);
		}
	    }

	    String newCode = null;
	    // Nimm den Zählerwert.
	    Integer thisCount = d.getDatavalue().intValue();
	    // Test, ob der alte Wert der Gleiche ist.
	    if (getDataCache().getOldCount() == null || !thisCount.equals(getDataCache().getOldCount())) {
		// Nur wenn die Flaschenzahl nicht überschritten wird.
		if (thisCount <= numberOfBottles) {
		    newCode = createNewSampleSeriesCode(d.getSite(), thisCount, getDataCache().getOldCount(), session);
		    // Create Sample.
		    Sample newSample = new Sample();
		    newSample.setSampleType(autoSampleType);
		    newSample.setSource(autoSamplerSource);
		    newSample.setSite(d.getSite());
		    newSample.setCode(newCode);
		    newSample.setModified(new Date());
		    newSample.setTimestamp(new Date(d.getTimestampto().getTime() + 1000l)); // 1 sec later than timestampto

		    Sample t = new Sample();
		    Sample testSample = (Sample) t.getPersistedRecord(session, newSample);
		    if (testSample != null) {
			getLogging().warn(LanguageHandler.getString(sampleExistingErrMsg2, testSample.getCode(), testSample.getTimestamp()));
			return dataObject[0];
		    }

		    newSample.createId(session);
		    SessionManager.persistRecord(newSample, session, false);
		    // alten Wert überschreiben
		    getDataCache().setOldCount(thisCount);

		    // SitesLog anlegen.
		    try {
			getLogging().info(LanguageHandler.getString(sitesLogMsg1, newSample.getCode()));
			SitesLog sitesLog = new SitesLog();
			sitesLog.setDiarytext(LanguageHandler.getString(sitesLogMsg1, newSample.getCode()));
			sitesLog.createId(session);
			sitesLog.setModified(new Date());
			sitesLog.setSensorInstance(d.getSensorInstance());
			sitesLog.setTimestampfrom(newSample.getTimestamp());
			sitesLog.setTimestampto(newSample.getTimestamp());
			sitesLog.setSource(newSample.getSource());
			sitesLog.setQualifier(autoSamplerQualifier);
			sitesLog.setSite(newSample.getSite());
			SessionManager.persistRecord(sitesLog, session, false);
		    } catch (Exception e) {
			getLogging().error(LanguageHandler.getString(notificationErrorMsg1, newSample.getCode()));
			e.printStackTrace();
		    }
		} else {
		    getLogging().error(LanguageHandler.getString(bottleNumberExceedErrorMsg1, thisCount));
		}
	    }
	    return dataObject[0];
	} finally {
	    if (session != null && session.isOpen()) {
		session.close();
	    }
	}
    }

    /*
     * This method creates a new sample series code
     */
    private String createNewSampleSeriesCode(Site site, Integer thisNumber, Integer previousNumber, Session session) throws Exception {
	if (previousNumber != null && previousNumber.equals(thisNumber)) {
	    return null;
	}
	Transaction tx = session.beginTransaction();
	try {
	    // now generate the code for substance sample series using the function generate_samplecode
	    List<StoredProceduresWithStringResult> rs = session.getNamedQuery("generate_samplecode").setParameter("siteCode", site.getCode()).setParameter("sampleTypeAbbreviation", autoSampleType.getAbbreviation()).setParameter("autoNumber", thisNumber).list();
	    if (rs != null && rs.size() > 0) {
		String sampleNumber = rs.get(0).getResult();
		tx.commit();
		return sampleNumber;
	    } else {
		tx.rollback();
		throw new Exception(LanguageHandler.getString(functionCreatesNoSampleErrorMsg0));
	    }
	} catch (Exception e) {
	    tx.rollback();
	    throw new Exception(LanguageHandler.getString(functionCreatesNoSampleErrorMsg0), e);
	}
    }
}
