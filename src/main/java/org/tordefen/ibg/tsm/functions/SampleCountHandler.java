/*
 * Turns an autosampler bottle counter into new Sample records. convert reads the count from the
 * first DataValue. On the first call it seeds oldCount from the latest earlier stored value, and
 * it loads the sample type, source and qualifier once. When the count changes and does not exceed
 * numberOfBottles, it gets a code from generate_samplecode, saves the Sample, then writes a
 * SitesLog entry and pushes an SES notification through notify and pushSesNotification. Each
 * convert opens its own session in a field that every helper uses, and it returns the input
 * dataset unchanged.
 */
package org.tordefen.ibg.tsm.functions;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.storedprocedures.StoredProceduresWithStringResult;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.datavalues.Qualifier;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.samples.Sample;
import org.tordefen.ibg.odm.tables.cv.SampleType;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.odm.tables.sites.SitesLog;
import org.tordefen.ibg.ses.FeatureOfInterest;
import org.tordefen.ibg.ses.pusher.SesEventCategory;
import org.tordefen.ibg.ses.pusher.SesNotification;
import org.tordefen.ibg.ses.pusher.SesNotificationParameter;
import org.tordefen.ibg.tsm.Messages;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.xml.sax.SAXParseException;

/**
 * Description: Die Datenwerte des Autosamplers werden hier nicht konvertiert oder umgewandelt.
 * Der Algorithmus konzentriert sich auf das Generieren neuer Beprobungsnummern für jede Flasche.
 * Dazu wird die Funktion generate_samplecode in der Datenbank abgefragt.
 * Der aktuelle Wert ist der erste Eintrag in der Liste; der vorherige Zählerstand
 * wird aus der Datenbank ermittelt.
 * <p>
 *  Whenever the current count differs from the previous count and is not larger than the total number of 
 *  autosampler bottles, a new sample is created. The current sampler count is regarded as number of the 
 *  current sample bottle. The sample code is created with a call to the SQL procedure <i>generate_samplecode</i> 
 *  from the site code, the sample type code and the sampler count. The new sample gets a SitesLog entry
 *  and a notification to the Sensor Event Service.
 */
public class SampleCountHandler extends Unity {
	
	/**
	 * Stays null until the first convert, which seeds it from the previous stored dataset or with
	 * 0. Example: if oldCount is 3 and count 4 arrives, a sample is created and oldCount becomes
	 * 4; a second 4 then returns at once.
	 */
	private Integer oldCount=null;
	private Logger logger=null;
	/**
	 * Counts up to this value are accepted; for example, a count of 25 is logged as an error and
	 * skipped.
	 */
	private int numberOfBottles=24;
	/**
	 * Used as the id in the SampleType lookup query.
	 */
	private static int autoSampleId=8;
	/**
	 * Used as a prefix for LIKE matches on Source and Qualifier codes, and filled into their error
	 * messages.
	 */
	private static String autoSamplerCode="auto";
	/**
	 * The $CODE placeholder is replaced by the sample code for the SitesLog diary text, the
	 * duplicate-entry warning and the SES message.
	 */
	private static String loggerMessage="New Autosample $CODE created";
	/**
	 * These three lookups are cached per handler instance after the first successful query and
	 * reused on later calls.
	 */
	private SampleType sampleType=null;
	private Qualifier autoQualifier=null;
	private Source source=null;
	/**
	 * The $1 placeholder is filled with the sample code, or with the timestamp for $2, by
	 * Messages.getMessage.
	 */
	private String[] sitesLogMsg1 = new String[]{"DE%Neue Autosampler-Probe $1 erstellt.", "EN%New Autosample $1 created"};
	private String[] sampleExistingErrMsg2 = new String[]{"DE%Es existiert bereits die Probe $1 mit Messzeitpunkt $2 in der Datenbank.", "EN%There is already the sample $1 from timestamp $2 in the database."};

	/**
	 * Reassigned on every convert and closed in its finally block; the helper methods read this
	 * field, so they only work while convert holds it open.
	 */
	private Session session=null;





	/**
	 * Keeps its own reference so it can log messages beside passing the logger to Unity.
	 */
	public SampleCountHandler(Logger logger) {
		super(logger);
		this.logger=logger;
	}

	public Object convert(Object[] dataObject, Object previousDataObject) throws Exception {
		if(dataObject==null) return null;
		if(dataObject.length==0) return null;

		// A fresh session per call; the cached entities above were loaded in an earlier session.
		session=SessionManager.getInstance().getNewSession();
		try{
			// This copy supplies the count, site, timestamp and sensor instance; the original
			// object is what gets returned.
			DataValue d=new DataValue((DataValue)dataObject[0]);
			if(oldCount==null) {
				DataValue previous=getPreviousDataset(dataObject[0]);
				if(previous!=null) 
					oldCount=previous.getDatavalue().intValue();
				else oldCount=0;
			}

			if(sampleType==null) {
				String hql="FROM SampleType WHERE id="+autoSampleId;
				Transaction tx=session.beginTransaction();
				try{
					// If the query finds no row, get(0) throws, and the catch rolls back, logs and
					// rethrows; the null check covers a null row.
					sampleType=(SampleType)session.createQuery(hql).list().get(0);
					tx.commit();
					if(sampleType==null) throw new Exception(Messages.getMessage(cannotFindSampleTypeErrorMsg1,autoSampleId));
				}catch(Exception e){
					tx.rollback();
					logger.error(Messages.getMessage(querySampleTypeTableErrorMsg0));
					e.printStackTrace();
					throw e;
				}
			}
			if(source==null) {
				// The first source whose code starts with the prefix is used; the query sets no
				// order.
				String hql="FROM Source WHERE code like '"+autoSamplerCode+"%'";
				Transaction tx=session.beginTransaction();
				try{
					source=(Source)session.createQuery(hql).list().get(0);
					tx.commit();
					if(source==null) throw new Exception(Messages.getMessage(cannotFindSourceEntryErroMsg0,autoSamplerCode));
				}catch(Exception e){
					tx.rollback();
					logger.error(Messages.getMessage(querySourceTableErrorMsg0));
					e.printStackTrace();
					throw e;
				}
			}

			if(autoQualifier==null) {
				// Qualifier lookup with the same pattern; the result tags the SitesLog entries
				// written by notify.
				String hql="FROM Qualifier WHERE code like '"+autoSamplerCode+"%'";
				Transaction tx=session.beginTransaction();
				try{
					autoQualifier=(Qualifier)session.createQuery(hql).list().get(0);
					tx.commit();
					if(autoQualifier==null) throw new Exception(Messages.getMessage(cannotFindLQualifierErrorMsg1,autoSamplerCode));
				}catch(Exception e){
					tx.rollback();
					logger.error(Messages.getMessage(qualifiersTableQueryErrorMsg0));
					e.printStackTrace();
					throw e;
				}
			}


			String newCode=null;
			// Nimm den Zählerwert.
			Integer thisCount=d.getDatavalue().intValue();
			// Test, ob der alte Wert der Gleiche ist.
			if(oldCount!=null && thisCount.equals(oldCount)) return dataObject[0]; //datum wurde schon abgelegt
			// Nur wenn die Flaschenzahl nicht überschritten wird.
			if(thisCount>numberOfBottles){
				// oldCount is left as is, so the same oversized count is logged again each time it
				// arrives.
				logger.error(Messages.getMessage(bottleNumberExceedErrorMsg1,thisCount));
				return dataObject[0];
			}
			// Example: if oldCount is 5 and the count is 6, generate_samplecode runs with the site
			// code, the sample type code and 6.
			newCode=createNewSampleSeriesCode(d.getSite(),thisCount,oldCount);
			// Create Sample.
			Sample newSample=new Sample();

			// The sample takes the dataset's timestampto as its sampling time.
			newSample.setSampleType(sampleType);
			newSample.setSource(source);
			newSample.setSite(d.getSite());
			newSample.setTimestamp(d.getTimestampto());
			newSample.setCode(newCode);
			newSample.setModified(new Date());
			Sample t = new Sample();
			// The Sample instance t only serves to call getPersistedRecord. If a stored record is
			// found, convert warns and returns before updating oldCount, so the same count is
			// checked again next time.
			Sample testSample = (Sample) t.getPersistedRecord(session, newSample);
			if (testSample != null) {
				logger.warn(Messages.getMessage(sampleExistingErrMsg2, testSample.getCode(), testSample.getTimestamp()));
				return dataObject[0];
			}
			// The id is set before the save transaction begins.
			newSample.createId(session);
			Transaction tx=session.beginTransaction();
			try{
				session.save(newSample);
				tx.commit();
			}catch(ConstraintViolationException e){//schon vorhanden
				tx.rollback();
				logger.warn(Messages.getMessage(samplePresentInDatabaseErrorMsg1,newSample.getCode()));
			}catch(Exception e){
				tx.rollback();
				logger.error(Messages.getMessage(cannotSaveSampleInDatabaseErrorMsg0));
				e.printStackTrace();
				throw e;
			}
			// alten Wert überschreiben
			oldCount=thisCount;
			// SitesLog anlegen.
			try{
				// Failures in notify are logged and swallowed, so the saved sample stands and
				// convert still returns the dataset.
				logger.info(Messages.getMessage(sitesLogMsg1, newSample.getCode()));
				notify(newSample,thisCount,d);
			}catch(Exception e){
				logger.error(Messages.getMessage(notificationErrorMsg1,newSample.getCode()));
				e.printStackTrace();
			}
			return dataObject[0];
		}finally{
			// Runs on every path, including the early returns and thrown exceptions.
			if(session!=null && session.isOpen()) session.close();
		}
	}

	/*
	 * This method creates a new sample series code
	 */
	private String createNewSampleSeriesCode(Site site,Integer thisNumber, Integer previousNumber)throws Exception {
		// Equal counts produce no code.
		if (previousNumber != null && previousNumber.equals(thisNumber)) {
			return null;
		}
		Transaction tx=session.beginTransaction();
		try{
			// now generate the code for substance sample series using the function generate_samplecode
			@SuppressWarnings("unchecked")
			List<StoredProceduresWithStringResult> rs=session.getNamedQuery("generate_samplecode")
			.setParameter("siteCode",site.getCode())
			.setParameter("sampleTypeCode",sampleType.getCode())
			.setParameter("autoNumber",thisNumber)
			.list();
			// The first row's result string is the sample code; an empty or null result fails.
			if(rs!=null && rs.size()>0){
				String sampleNumber=rs.get(0).getResult();
				tx.commit();
				return sampleNumber;
			}else{
				tx.rollback();
				throw new Exception(Messages.getMessage(functionCreatesNoSampleErrorMsg0));
			}
		}catch(Exception e){
			tx.rollback();
			// Every failure leaves as one exception with the same message, carrying the original
			// cause.
			throw new Exception(Messages.getMessage(functionCreatesNoSampleErrorMsg0),e);
		}
	} 

	/**
	 * Holt den letzten Datensatz vor dem Zeitpunkt des übergebenen Datensatzes
	 */
	public DataValue getPreviousDataset(Object dataValueObject)throws Exception{
		// The simple class name of the runtime object selects the HQL entity, so the query targets
		// whatever DataValue subclass was passed.
		DataValue d=(DataValue)dataValueObject;
		Class<?> dataTableClass=dataValueObject.getClass();
		// Finds the latest timestampto strictly before this dataset's timestamp for the same
		// variable and site.
		String hql="SELECT MAX(timestampto) FROM "+dataTableClass.getSimpleName()+
		" WHERE variable.id="+d.getVariable().getId()+
		" AND timestampto<'"+d.getTimestampto().toString()+"'"+
		" AND site.id="+d.getSite().getId();
		Transaction tx=session.beginTransaction();
		try{
			Timestamp timeStamp=(Timestamp)session.createQuery(hql).list().get(0);   
			tx.commit(); 
			// With no earlier row, MAX returns null, and this thrown NullPointerException reaches
			// the catch that returns null, so convert seeds oldCount with 0.
			if(timeStamp==null) throw new NullPointerException();
			hql="FROM "+dataTableClass.getSimpleName()+
			" WHERE variable.id="+d.getVariable().getId()+
			" AND timestampto='"+timeStamp.toString()+"'"+
			" AND site.id="+d.getSite().getId();
			// The same transaction object is restarted for the second query.
			tx.begin();  
			// Loads the row at that timestamp; if several match, the first is taken.
			DataValue result=(DataValue) session.createQuery(hql).list().get(0);  
			tx.commit();
			return result;
		}catch(NullPointerException e){
			// Any NullPointerException raised inside the try ends here and gives null.
			return null;
		}catch(Exception e){
			tx.rollback();
			logger.error(Messages.getMessage(cannotProcessQueryErrorMsg1,hql));
			e.printStackTrace();
			throw e;
		}
	}

	private void notify(Sample sample,Integer newCount,DataValue d)throws Exception{
		// The issue number is the value returned by getMaxIssueCount plus one.
		Long i=getMaxIssueCount()+1;
		SitesLog sitesLog=new SitesLog();
		sitesLog.setDiarytext(loggerMessage.replace("$CODE",sample.getCode()));
		sitesLog.setIssue(i);
		// New entries start with receipt set to false.
		sitesLog.setReceipt(false);
		sitesLog.setModified(new Date());
		sitesLog.setSensorInstance(d.getSensorInstance());
		// Both ends of the log interval are the sample timestamp.
		sitesLog.setTimestampfrom(sample.getTimestamp());
		sitesLog.setTimestampto(sample.getTimestamp());
		sitesLog.setSource(sample.getSource());
		sitesLog.setQualifier(autoQualifier);
		sitesLog.setSite(sample.getSite());
		Transaction tx=session.beginTransaction();
		try{
			session.save(sitesLog);
			tx.commit();
		}catch(ConstraintViolationException e){//schon vorhanden
			tx.rollback();
			logger.warn(Messages.getMessage(sitesLogEntryPresentErrorMsg2,loggerMessage.replace("$CODE",sample.getCode()),sample.getSite().getCode()));
		}catch(Exception e){
			tx.rollback();
			logger.error(Messages.getMessage(saveSitesLogEntryErrorMsg0));
			e.printStackTrace();
			throw e;
		}
		// Runs only after the SitesLog save has committed or been warned off as a duplicate.
		pushSesNotification(sample,newCount);

	}
	/**
	 * Sendet eine Autosampler-Benachrichtigung für die neue Probe an den SES
	 */
	private void pushSesNotification(Sample sample,Integer newCount)throws Exception{

		try {
			// The feature of interest is built from the site's longitude, latitude, datum SRS id,
			// code and name.
			FeatureOfInterest foi= new FeatureOfInterest(
				sample.getSite().getLongitude(),
				sample.getSite().getLatitude(),
				sample.getSite().getLatlonDatum().getSrsid(),
				sample.getSite().getCode(),
				sample.getSite().getName());
			String logMessage=loggerMessage.replace("$CODE",sample.getCode());
			
			SesNotification notification = SesNotification.getInstance();
			// Without an SES instance, nothing is sent and nothing is logged.
			if(notification==null) return ;
			// Call notification procedure
			SesNotificationParameter params=new SesNotificationParameter(SesEventCategory.AUTOSAMPLER,logMessage,(newCount).doubleValue(),Double.NaN,"");
			notification.notify(sample.getTimestamp(), sample.getSite().getCode(), sample.getCode(), foi, params);

			} catch (SAXParseException e) {
				logger.debug(Messages.getMessage(saxParseExceptionErrorMsg	));
				e.printStackTrace();
			} catch (Exception e) {
				logger.error(Messages.getMessage(cannotPushSESMessageErrorMsg));
				e.printStackTrace();
			}
	}

	private Long getMaxIssueCount()throws Exception{
		Transaction tx=session.beginTransaction();
		try{
			// Each call advances the database sequence, so every SitesLog entry draws a new value.
			Query query=session.createSQLQuery("SELECT nextval( 'importandpublish.issues_sequence' )");
			Long i=((BigInteger)query.uniqueResult()).longValue();
			tx.commit();
			return  new Long(i.intValue());
		}catch(Exception e){
			tx.rollback();
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Each message array pairs a DE% and an EN% text; $1 and $2 are filled by the
	 * Messages.getMessage arguments.
	 */
	private String []notificationErrorMsg1={"DE%Probleme bei der Erstellung von Benachrichtigungen für Probe $1",
	"EN%Problems creating notifications for sample $1"};

	private String []cannotFindSampleTypeErrorMsg1={"DE%Kann Probentyp mit der ID $1 nicht in der Tabelle SampleType finden",
	"EN%Cannot find sample type id $1 in table SampleType"};

	private String []cannotFindLQualifierErrorMsg1={"DE%Kann Logbuchkategorie \"$1\" nicht in der Tabelle Qualifiers finden",
	"EN%Cannot find qualifier \"$1\" in table Qualifiers"};

	private String []qualifiersTableQueryErrorMsg0={"DE%Probleme beim Abfragen der Tabelle Qualifers",
	"EN%Problems querying table Qualifiers"};

	private String []bottleNumberExceedErrorMsg1={"DE%Zählerwert des Autosamplers $1 größer als Flaschenzahl. Kann keine Probe erstellen.",
	"EN%Autosampler count larger than number of bottles. Cannot create sample."};

	private String []querySampleTypeTableErrorMsg0={"DE%Probleme beim Abfragen der Tabelle SampleType",
	"EN%Problems querying table SampleType"};

	private String []cannotFindSourceEntryErroMsg0={"DE%Kann Quelle mit code $1 nicht in der Tabelle Source finden",
	"EN%Cannot find source code $1 in table Source"};

	private String []querySourceTableErrorMsg0={"DE%Probleme beim Abfragen der Tabelle Source",
	"EN%Problems querying table Source"};

	private String []samplePresentInDatabaseErrorMsg1={"DE%Probe $1 ist schon in der Datenbank vorhanden",
	"EN%Sample $1 is already present in database"};

	private String []cannotSaveSampleInDatabaseErrorMsg0={"DE%Neue Probe kann nicht in der Datenbank gespeichert werden",
	"EN%Cannot save new sample in database"};

	/**
	 * Used both when the procedure returns no rows and when it fails.
	 */
	private String []functionCreatesNoSampleErrorMsg0={"DE%Rollback durchgeführt, da die Methode generate_samplecode keine Probennummer erstellt hat.",
	"EN%performed rollback because function generate_samplecode generates no sample number."};

	private String []cannotProcessQueryErrorMsg1={"DE%Kann Abfrage $1 nicht ausführen",
	"EN%Cannot process query $1"};

	private String []sitesLogEntryPresentErrorMsg2={"DE%Logbucheintrag \"$1\" schon im Lgbuch der Station $2 vorhanden",
	"EN%Entry  \"$1\" already present in log for station $2 "};

	private String []saveSitesLogEntryErrorMsg0={"DE%Kann Logbucheintrag \"$1\" nicht speichern",
	"EN%Cannot save entry  \"$1\" in database"};
	private String[] cannotPushSESMessageErrorMsg={"DE%Kann Nachricht nicht an den SES senden",
	"EN%Cannot push notification to SES"};

	private String saxParseExceptionErrorMsg[]={
		"DE%SAX Parse Exception.","EN%SAX Parse Exception."
	};
}
