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
 * Description: for soil moisture EC Sensors. The digital input is the number
 * of a WU_SE_xxx or WU_SR_xxx station. This value is the sampling location that
 * has to be converted to station ID.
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

	private Logger logger=Logger.getRootLogger();
	private static Hashtable<Integer,Site>sitesList=null;

	private Session session=null;

	public Object convert(Object dataObject[],Object previousDataObject) throws Exception {
		if(dataObject==null) return null;
		if(dataObject.length==0) return null;

		//Vorbereitende Vorgänge
		try{
			if (sitesList==null){
				session=SessionManager.getInstance().getNewSession();
				sitesList=new Hashtable<Integer,Site>();
				String hql="FROM Site WHERE code LIKE 'WU_SE_%' OR code LIKE 'WU_SR_%'";
				Transaction tx=session.beginTransaction();
				try{
					ArrayList<Site> sites=(ArrayList<Site>)session.createQuery(hql).list();
					tx.commit();
					if (sites==null || sites.size()==0) 
						throw new Exception(LanguageSelector.getInstance().getLanguageString(
								new String[]{"DE%Kann keine Stationen mit der Kennung 'WU_SE_%' oder 'WU_SR_%' finden",
										"EN%Cannot find any stations with code 'WU_SE_%' or 'WU_SR_%'"}));
					for(Site currentSite:sites){
						String s="";
						try{ 
							s=currentSite.getCode().replace("WU_SE_","").replace("WU_SR_","");
							Integer integer=Integer.valueOf(s);
							Site site=sitesList.get(integer);
							if (site==null) sitesList.put(integer,currentSite);
						}catch(Exception e){
							e.printStackTrace();
							logger.error(LanguageSelector.getInstance().getLanguageString(
									new String[] {"DE%Kann String %1 nicht in einen Integer umwandeln",
											"EN%Cannot convert string $1 to int"},s));	
							throw e;
						}
					}
				}catch(Exception e){
					tx.rollback();
					logger.error(LanguageSelector.getInstance().
							getLanguageString(new String[]{"DE%Probleme beim Abfragen der Stationstabelle",
									"EN%Problems querying  site table"}));
					e.printStackTrace();
					throw e;
				}
			}
			DataValue dataValue=new DataValue((DataValue)dataObject[0]);
			dataValue.setDatavalueaccuracy(null);
			Site site=sitesList.get(dataValue.getDatavalue().intValue());
			if(site==null) dataValue.setDatavalue(Double.NaN);
			else dataValue.setDatavalue((double)site.getId());
			return dataValue;
		}finally{
			if(session!=null && session.isOpen()) session.close();
		}
	}

}
