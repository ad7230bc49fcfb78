/*
 * Maps a site diary entry to the audited siteslog table, looks up stored copies of it through
 * Hibernate, replicates it between MPI nodes and renders it as a semicolon-separated export row.
 * Each entry points to a required site, source and qualifier and an optional sensor instance, all
 * fetched lazily and merged with the entry. createId takes ids from an issue sequence.
 * getPersistedRecord returns the stored row with the same site, diary text and start time, or
 * null. sendClassData on node 0 and receiveClassData on the other nodes must handle the four
 * references and five scalar fields in the same order.
 */
package org.tordefen.ibg.odm.tables.sites;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.IssueSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.datavalues.Qualifier;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

/**
 * The unique constraint covers siteid, diarytext and timestampto, while getPersistedRecord matches
 * on the start time instead.
 */
@Entity
@Audited
@Table(name = "siteslog", catalog = "importandpublish",  
uniqueConstraints={@UniqueConstraint(columnNames={"siteid","diarytext","timestampto"})})
public class SitesLog implements ITable {

	private static final long serialVersionUID = 6230159406902602488L;
	
	//Attributes
	@Id
	@Column(name="objectid")
	protected Long id;	
	// Required owning site. getPersistedRecord and exportRecord read its id without a null check.
	// Because it is fetched lazily, the site row is loaded on first access, which needs its
	// session to still be open.
	@ManyToOne (fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name="siteid", nullable = false)
	protected Site site;
	// Start of the entry. It is part of the lookup key in getPersistedRecord and must not be null
	// in the table.
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable = false)
	protected Date timestampfrom;
	// Optional end time; a null value exports as an empty column.
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE")
	protected Date timestampto;
	// Free text stored in an unbounded text column. It is compared exactly, as a bound parameter,
	// when looking up a stored copy.
	@Column(columnDefinition="text", nullable = false)
	protected String diarytext;
	// Required source; exportRecord dereferences it without a null check.
	@ManyToOne (fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name="sourceid", nullable = false)
	protected Source source = null;
	// The only optional reference. exportRecord writes an empty column for it when it is null
	// instead of dereferencing it.
	@ManyToOne (fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name="sensorinstanceid")
	protected SensorInstance sensorInstance = null;
	// Required qualifier; exportRecord dereferences it without a null check.
	@ManyToOne (fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name="qualifierid", nullable = false)
	protected Qualifier qualifier = null;

	// Nullable modification time, copied and transmitted like the other scalars.
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	// true once the entry has been acknowledged
	protected Boolean receipt = false;

	//Methods
	public SitesLog() {
		// No-argument constructor that Hibernate uses to build rows. Every field starts null
		// except receipt, which is false.
		super();
	}

	public SitesLog(SitesLog sitesLog) {
		// Goes through copy, so the new entry has a null id until createId or setId runs, and
		// receipt keeps its default of false.
		copy(sitesLog);
	}

	public SitesLog(
			Long id,
			String diarytext,
			Qualifier qualifier,
			SensorInstance sensorInstance,
			Site site,
			Source source,
			Date timestampfrom,
			Date timestampto,
			Date modified) {
		// receipt is not a parameter and stays false.
		super();
		this.id = id;
		this.site = site;
		this.timestampfrom = timestampfrom;
		this.timestampto = timestampto;
		this.diarytext = diarytext;
		this.source = source;
		this.sensorInstance = sensorInstance;
		this.qualifier = qualifier;
		this.modified = modified;
	}

	@Override
	public void copy(Object i) {
		// Unchecked cast, so an argument of another type throws ClassCastException. References are
		// assigned directly and shared with the argument, and id is left unchanged.
		SitesLog sitesLog = (SitesLog) i;
		this.site = sitesLog.getSite();
		this.timestampfrom = sitesLog.getTimestampfrom();
		this.timestampto = sitesLog.getTimestampto();
		this.diarytext = sitesLog.getDiarytext();
		this.source = sitesLog.getSource();
		this.sensorInstance = sitesLog.getSensorInstance();
		this.qualifier = sitesLog.getQualifier();
		this.modified = sitesLog.getModified();}

	@Override
	public Long createId(Session  session){
		// Only a null or zero id is replaced, so repeated calls return the same value. Each
		// replacement creates a new IssueSequencer and asks it for the next id in the given
		// session.
		if ((getId() == null) || (getId() == 0)) {
			IssueSequencer sequencer = new IssueSequencer();
			setId(sequencer.getNextId(session));
		}
		return getId();
	}

	@Override
	public ITable getPersistedRecord (Session  session, ITable i){
		//Verify if the current record exists in the database establishing comparison based on siteid, diarytext and timestampfrom	
		SitesLog sitesLog = (SitesLog) i;

		// The site id and start timestamp are written into the query text from the argument's
		// values, and the diary text is bound as the :diarytext parameter. The entity name comes
		// from the argument's runtime class. A null site throws NullPointerException here.
		String hql = (new StringBuilder("FROM ").append(i.getClass().getSimpleName()).append(" WHERE site.id=").append(sitesLog.getSite().getId()).append(" AND diarytext=:diarytext AND timestampfrom='").append(sitesLog.getTimestampfrom()).append("'")).toString();  		
		List<SitesLog> list = null;
		
		// The lookup runs in its own transaction, committed right after the query. A null or empty
		// result returns null.
		Transaction txcritical = session.beginTransaction();
		try{
			list = session.createQuery(hql).setParameter("diarytext", sitesLog.getDiarytext()).list();
			txcritical.commit();
			if ((list == null) || (list.size() == 0)){
				return null;
			}
		}
		catch (Exception e){
			// On failure the transaction is rolled back and the original exception rethrown. The
			// finally block commits only a transaction that is still active, so a normal path
			// never commits twice.
			txcritical.rollback();
			throw e;
		} finally{
			if (txcritical.isActive()) {
				txcritical.commit();
			}
		}
		
		// When several rows match, only the first in query order is returned.
		return list.get(0);
	}
	
	public SitesLog getPersistedRecordById (Session  session, ITable i){
		//Verify if the current record exists in the database establishing comparison based on id	
		SitesLog sitesLog = (SitesLog) i;

		// Same transaction pattern as getPersistedRecord, but it matches only on the argument's
		// id, which is written into the query text.
		String hql = (new StringBuilder("FROM ").append(i.getClass().getSimpleName()).append(" WHERE id=").append(sitesLog.getId())).toString();  		
		List<SitesLog> list = null;
		
		Transaction txcritical = session.beginTransaction();
		try{
			list = session.createQuery(hql).list();
			txcritical.commit();
			if ((list == null) || (list.size() == 0)){
				return null;
			}
		}
		catch (Exception e){
			txcritical.rollback();
			throw e;
		} finally{
			if (txcritical.isActive()) {
				txcritical.commit();
			}
		}
		
		return list.get(0);
	}
			
	@Override
	public void sendClassData() throws Exception {
		// Only node 0 sends; every other node returns at once and reads the data through
		// receiveClassData instead.
		if (MpiUtils.getNode() > 0)
			return;

		try {
			// A null reference is replaced by a fresh empty instance, so data is still sent for
			// each of the four references in the fixed order site, source, sensorInstance,
			// qualifier.
			if (site == null){
				Site siteTemporal = new Site();
				siteTemporal.sendClassData();
			}
			else{
				site.sendClassData();
			}
			if (source == null) {
				Source sourceTemporal = new Source();
				sourceTemporal.sendClassData();
			}
			else{
				source.sendClassData();
			}
			if (sensorInstance == null) {
				SensorInstance sensorInstanceTemporal = new SensorInstance();
				sensorInstanceTemporal.sendClassData();
			}
			else{
				sensorInstance.sendClassData();
			}			
			if (qualifier == null) {
				Qualifier qualifierTemporal = new Qualifier();
				qualifierTemporal.sendClassData();
			}
			else{
				qualifier.sendClassData();
			}
			// The scalars follow the references in the order id, timestampfrom, timestampto,
			// diarytext, modified, and receiveClassData reads them in exactly this order.
			MpiUtils.sendLong(id);
			MpiUtils.sendDate (timestampfrom);
			MpiUtils.sendDate (timestampto);
			MpiUtils.sendString(diarytext);
			MpiUtils.sendDate (modified);
			Logger.getRootLogger().debug(new StringBuilder("Data from class ").append(getClass().getSimpleName()).append(" sent to slave nodes.").toString());
		} catch (Exception e) {
			Logger.getRootLogger().error(new StringBuilder("Problems sending data from class ").append(getClass().getSimpleName()).append(" from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		try {
			// Each reference is rebuilt as a new instance filled from the stream. A reference that
			// was null on node 0 therefore arrives as an empty object rather than null.
			site = new Site();
			site.receiveClassData();
			source= new Source();
			source.receiveClassData();
			sensorInstance= new SensorInstance();
			sensorInstance.receiveClassData();
			qualifier= new Qualifier();
			qualifier.receiveClassData();
			// receipt is not part of the exchange and keeps its default of false on receiving
			// nodes.
			id = MpiUtils.receiveLong();
			timestampfrom = MpiUtils.receiveDate(); 
			timestampto = MpiUtils.receiveDate();
			diarytext = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			Logger.getRootLogger().error(new StringBuilder("Problems receiving data from class ").append(getClass().getSimpleName()).append(" into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
			throw e;
		}
		// Returns this instance, now holding the received values.
		return this;
	}

	@Override
	public String toString() {
		return new StringBuilder("SitesLog [id=")
		.append(id)
		.append(", site=")
		.append(site)
		.append(", timestampfrom=")
		.append(timestampfrom)
		.append(", timestampto=")
		.append(timestampto)
		.append(", diarytext=")
		.append(diarytext)
		.append(", source=")
		.append(source)
		.append(", sensorInstance=")
		.append(sensorInstance)
		.append(", qualifier=")
		.append(qualifier)
		.append(", modified=")
		.append(modified)
		.append("]").toString();
	}

	@Override
	public String exportRecord() {
		// sensorInstance is the only reference checked for null; its id column stays empty when it
		// is absent.
		String sensorInstanceId = "";
		if (sensorInstance != null)
			sensorInstanceId = Long.toString(sensorInstance.getId());
		String separator = ";";
		// Columns follow exportTitle, with id written twice because the issue column is the id.
		// Every occurrence of the text null is then deleted, so null fields become empty columns.
		// Example: id 7, qualifier 2, no sensor, site 3, source 4 and no end or modified time give
		// 7;T;7;2;false;;3;4;S;; where T is Utils.trim of the text and S is the start time's
		// string.
		return new String(
				id + separator + Utils.trim(diarytext) + separator + id + separator + qualifier.getId() + separator + receipt + separator + sensorInstanceId + separator + site.getId() + separator + source.getId() + separator + timestampfrom + separator + timestampto + separator + modified
				).replace("null","");
	}

	@Override
	public String exportTitle() {
		String separator = ";";
		// Header row for exportRecord: eleven semicolon-separated names in the same column order.
		return new String(
				new StringBuilder("id")
				.append(separator)
				.append("diarytext")
				.append(separator)
				.append("issue")
				.append(separator)
				.append("qualifierid")
				.append(separator)
				.append("receipt")
				.append(separator)
				.append("sensorinstanceid")
				.append(separator)
				.append("site.id")
				.append(separator)
				.append("sourceid")
				.append(separator)
				.append("timestampfrom")
				.append(separator)
				.append("timestampto")
				.append(separator)
				.append("modified")
				.toString()
				);
	}

	/**
	 * Get the attribute id
	 * @return id
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Set the attribute id
	 * @param id set the id attribute
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Get the attribute site
	 * @return site
	 */
	public Site getSite() {
		return site;
	}

	/**
	 * Sets the attribute site
	 * @param site set the site attribute
	 */
	public void setSite(Site site) {
		this.site = site;
	}

	/**
	 * Get the attribute timestamp from
	 * @return timestamp from
	 */
	public Date getTimestampfrom() {
		return timestampfrom;
	}

	/**
	 * set the attribute timestamp from
	 * @param timestampfrom set the timestamp from attribute
	 */
	public void setTimestampfrom(Date timestampfrom) {
		this.timestampfrom = timestampfrom;
	}

	/**
	 * Get the attribute timestamp to
	 * @return timestamp to
	 */
	public Date getTimestampto() {
		return timestampto;
	}

	/**
	 * Sets the attribute timestamp to
	 * @param timestampto set timestamp to
	 */
	public void setTimestampto(Date timestampto) {
		this.timestampto = timestampto;
	}

	/** 
	 * Get the attribute diarytext
	 * @return diarytext
	 */
	public String getDiarytext() {
		return diarytext;
	}

	/**
	 * Sets the atribute diarytext
	 * @param diarytext set the diarytext attribute
	 */
	public void setDiarytext(String diarytext) {
		this.diarytext = diarytext;
	}

	/**
	 * Get the source attribute
	 * @return source
	 */
	public Source getSource() {
		return source;
	}

	/**
	 * Sets the source attribute
	 * @param source set the source attribute
	 */
	public void setSource(Source source) {
		this.source = source;
	}

	/**
	 * Get the sensorInstance attribute
	 * @return sensorInstance
	 */
	public SensorInstance getSensorInstance() {
		return sensorInstance;
	}

	/**
	 * Sets the sensorinstance attribute
	 * @param sensorInstance set the sensor instance attribute
	 */
	public void setSensorInstance(SensorInstance sensorInstance) {
		this.sensorInstance = sensorInstance;
	}

	/**
	 * Get the qualifier attribute
	 * @return qualifier 
	 */
	public Qualifier getQualifier() {
		return qualifier;
	}

	/**
	 * Sets the qualifier attribute
	 * @param qualifier set the qualifier attribute
	 */
	public void setQualifier(Qualifier qualifier) {
		this.qualifier = qualifier;
	}

	/**
	 * Get the modified attribute
	 * @return modified
	 */
	public Date getModified() {
		return modified;
	}

	/**
	 * Sets the modified attribute
	 * @param modified set the modified attribute
	 */
	public void setModified(Date modified) {
		this.modified = modified;
	}	

	/**
	 * Sets the issue number; entries are numbered by the issue sequence, so the issue number is the id.
	 */
	public void setIssue(Long issue) {
		this.id = issue;
	}

	public Boolean getReceipt() {
		return receipt;
	}

	// Takes a primitive boolean, so this setter can never set the flag to null.
	public void setReceipt(boolean receipt) {
		this.receipt = receipt;
	}

}
