package org.tordefen.ibg.tsm.functions;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LanguageSelector;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * This function changes the entry from Data Provider that gives the number of the measuring site to the id of the SONE site.
 * <p>
 * Description: for soil moisture EC Sensors. The digital input is the number
 * of a WU_SE_xxx or WU_SR_xxx station. This value is the sampling location that
 * has to be converted to station ID.
 * The SoilNet parsers write these codes as WU_S_nnn (surface) and WU_B_nnn (base);
 * the surface site is taken first, a number without site is an error, 0 or NaN become NaN.
 * For each incoming logger data string a specific station value has to be 
 * assigned.
 * Function to determine the new station IDs for soil EC logger 
 * out<br>s.id
 * in<br>(s.code)::numeric
 *
 */
public class SoilNetWuestebach extends Unity {

	public SoilNetWuestebach(Logger logger) {
		super(logger);
	}

	private static String[] cannotFindStationErrMsg1 = new String[]{"DE%Kann Kennung $1 nicht in der Stationtabelle finden.", "EN%CAnnot find code $1 in station table."};

	private Logger logger=Logger.getRootLogger();
	/**
	 * Shared by all instances and calls, keyed by site code; filled once on the first call and
	 * never reloaded, so site rows added later are not seen until restart.
	 */
	private static Hashtable<String,Site>sitesList=null;

	private Session session=null;

	public Object convert(Object dataObject[],Object previousDataObject) throws Exception {
		if(dataObject==null) return null;
		if(dataObject.length==0) return null;

		//Vorbereitende Vorgänge
		try{
			if (sitesList==null){
				session=SessionManager.getInstance().getNewSession();
				// In LIKE, '_' matches any single character, so these patterns can match more than
				// the literal prefixes; lookups below use exact codes.
				String hql="FROM Site WHERE code LIKE 'WU_S_%' OR code LIKE 'WU_B_%'";
				Transaction tx=session.beginTransaction();
				try{
					ArrayList<Site> sites=(ArrayList<Site>)session.createQuery(hql).list();
					tx.commit();
					if (sites==null || sites.size()==0) 
						throw new Exception(LanguageSelector.getInstance().getLanguageString(
								new String[]{"DE%Kann keine Stationen mit der Kennung 'WU_S_%' oder 'WU_B_%' finden",
										"EN%Cannot find any stations with code 'WU_S_%' or 'WU_B_%'"}));
					sitesList=new Hashtable<String,Site>();
					for(Site currentSite:sites){
						sitesList.put(currentSite.getCode(),currentSite);
					}
				}catch(Exception e){
					// Any failure, including an empty result, is logged and rethrown; sitesList
					// then stays null, so the next call queries again.
					tx.rollback();
					logger.error(LanguageSelector.getInstance().
							getLanguageString(new String[]{"DE%Probleme beim Abfragen der Stationstabelle",
									"EN%Problems querying  site table"}));
					e.printStackTrace();
					throw e;
				}
			}
			// Only the first element is used, and it is copied so the input stays unchanged; the
			// accuracy is cleared because the value becomes a site id.
			DataValue dataValue = new DataValue((DataValue) dataObject[0]);
			dataValue.setDatavalueaccuracy(null);
			if (dataValue.getDatavalue() != null && !Double.isNaN(dataValue.getDatavalue())) {
				String code = null;
				// intValue truncates: 42.9 gives 42, and 0.7 gives 0, which becomes NaN like
				// negatives.
				Integer stationNumber = dataValue.getDatavalue().intValue();
				if (stationNumber > 0) { // avoid stations of zero
					// %03d pads to three digits: 42 gives WU_S_042, then WU_B_042, while 1234
					// stays WU_S_1234.
					code = new StringBuilder("WU_S_").append(String.format("%03d", dataValue.getDatavalue().intValue())).toString(); // first look for surface site
					Site site = sitesList.get(code);
					if (site == null) {
						code = new StringBuilder("WU_B_").append(String.format("%03d", dataValue.getDatavalue().intValue())).toString(); // then look for base site
						site = sitesList.get(code);
					}
					if (site == null) {
						// The code in the message is the base code, the last one tried.
						throw new Exception(LanguageSelector.getInstance().getLanguageString(cannotFindStationErrMsg1, code));
					}
					dataValue.setDatavalue(site.getId().doubleValue());
				} else {
					dataValue.setDatavalue(Double.NaN);
				}
			} else {
				dataValue.setDatavalue(Double.NaN);
			}
			return dataValue;
		}finally{
			// The session exists only after this instance loaded the table; on other calls it is
			// null or already closed.
			if(session!=null && session.isOpen()) session.close();
		}
	}

}
