/*
 * Maps one audited row of sensorinstances: a uniquely coded placement of a sensor at a site within
 * a source group, with an optional offset along an offset type and an operative flag.
 * getPersistedRecord looks rows up by code alone, which matches the column's unique constraint.
 * createId fills a missing key from the shared table sequencer, and the session constructor calls
 * it immediately. On node 0, sendClassData writes the four linked records and then the scalar
 * fields through MpiUtils, and receiveClassData on a receiving node reads them in that exact
 * order. exportRecord writes a semicolon-separated line whose columns follow exportTitle.
 */
package org.tordefen.ibg.odm.tables.sensors;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.datavalues.OffsetType;
import org.tordefen.ibg.odm.tables.management.SourceGroup;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

/**
 * class storing sensor instances, each of them can have offsets and belong to groups.
 * @see Sensor
 * @see org.tordefen.ibg.odm.tables.management.SourceGroup
 * @see OffsetType 
 */
@Audited
@Entity
@Table(name = "sensorinstances", catalog = "importandpublish")
public class SensorInstance implements ITable {

	private static final long serialVersionUID = 3327583561109775373L;
	/**
	 * Primary key. It is set by a constructor, setId, createId or receiveClassData, and copy
	 * leaves it alone. offsetValue and operative carry no mapping annotations, so JPA persists
	 * them under its default basic mapping.
	 */
	@Id
	@Column(name = "objectid")
	protected Long id;
	
	// Instance label
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code = null;

	// Additional information
	@Column(length = 50, unique = false, nullable = true)
	protected String addinfo = null;

	// Site where this instance belongs
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="siteid", nullable=false)
	protected Site site;

	// Sensor this instance is based on
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="sensorid", nullable=false)
	protected Sensor sensor;
	
	// Source group where this instance belogns
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="sourcegroupid", nullable=false)
	protected SourceGroup sourceGroup;

	// Offset at where this instance sits in respect to the offset type
	Double offsetValue = null;

	// Offset type where this intance lays
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="offsettypeid", nullable=true)
	protected OffsetType offsetType;

	// Instance operative status
	Boolean operative = true;

	// Instance definition
	@Column(columnDefinition = "text")
	protected String definition;

	// When the data in the instance was last modified
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	/**
	 * Leaves operative true and every other field null.
	 */
	public SensorInstance() {
	}

	/**
	 * Copy constructor. Id is null so a new record in table will be generated
	 * 
	 * @param o
	 *            object to use as source to initialize the data
	 */
	public SensorInstance(SensorInstance o) {
		// The linked site, sensor, source group and offset type are shared with o rather than
		// duplicated.
		this.copy(o);
	}


	/**
	 * Full constructor including Id
	 */
	public SensorInstance(Long id, String addinfo,  String code, 
			String definition,  Boolean operative,  OffsetType offsetType,
			Double offsetValue,  Sensor sensor, Site site, SourceGroup sourceGroup, Date modified) {
		// operative is taken exactly as passed, so passing null here replaces the default true.
		super();
		this.id = id;
		this.code = code;
		this.addinfo = addinfo;
		this.site = site;
		this.sourceGroup = sourceGroup;
		this.sensor = sensor;
		this.offsetValue = offsetValue;
		this.offsetType = offsetType;
		this.operative = operative;
		this.definition = definition;
		this.modified = modified;
	}
	
	/**
	 * Full constructor when using a database connection; the id is taken from the sequencer
	 */
	public SensorInstance(Session session, String addinfo,  String code, 
			String definition,  Boolean operative,  OffsetType offsetType,
			Double offsetValue,  Sensor sensor, Site site, SourceGroup sourceGroup, Date modified) {
		// The (Long) cast is required. A bare null would be ambiguous between this constructor and
		// the full one, because both take eleven arguments and differ only in whether the first is
		// a Session or a Long. Passing a null id guarantees that createId below draws a new key
		// using the given session.
		this((Long) null, addinfo, code, definition, operative, offsetType,
			offsetValue,  sensor, site, sourceGroup, modified);
		this.id = this.createId(session);
	}


	@Override
	public void copy(Object o) {
		// Throws ClassCastException unless o is a SensorInstance. The id is not copied.
		SensorInstance source = (SensorInstance) o;
		this.code = source.getCode();
		this.addinfo = source.getAddinfo();
		this.site = source.getSite();
		this.sourceGroup = source.getSourceGroup();
		this.sensor = source.getSensor();
		this.offsetValue = source.getOffsetValue();
		this.offsetType = source.getOffsetType();
		this.operative = source.getOperative();
		this.definition = source.getDefinition();
		this.modified = source.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		// Returns the first stored row with the same code as o, or null when there is none. o must
		// be a SensorInstance.
		String tableClass = o.getClass().getSimpleName();
		SensorInstance s = (SensorInstance)o;
		String hql = new StringBuilder().append("FROM ").append(tableClass).append(" WHERE code=:code").toString();
		List<ITable> list = null;

		// The read is committed immediately. On failure the transaction is rolled back and the
		// exception is rethrown.
		Transaction tx = session.beginTransaction();
		try {
			// noinspection unchecked
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
			if (list == null || list.size() == 0)
				return null;
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			// Commits only if neither the commit nor the rollback above ended the transaction.
			if (tx.isActive())
				tx.commit();
		}
		return list.get(0);
	}

	@Override
	public Long createId(Session session) {
		// Zero counts as unset, just like null.
		if (this.getId() == null || this.getId() == 0)
			this.setId(new ODMTableSequencer().getNextId(session));
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		// Only node 0 broadcasts; every other node returns at once.
		int node = MpiUtils.getNode();
		if (node > 0)
			return;

		try {
			// A null link is replaced by a new empty object so that receiveClassData, which always
			// reads all four links, stays aligned with the stream.
			if (this.sensor == null)
				(new Sensor()).sendClassData();
			else
				this.sensor.sendClassData();
			if (this.site == null)
				(new Site()).sendClassData();
			else
				this.site.sendClassData();
			if (this.sourceGroup == null)
				(new SourceGroup()).sendClassData();
			else
				this.sourceGroup.sendClassData();
			if (this.offsetType == null)
				(new OffsetType()).sendClassData();
			else
				this.offsetType.sendClassData();
			// The scalar order here (id, code, addinfo, definition, offsetValue, operative,
			// modified) must match receiveClassData exactly.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.addinfo);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendDouble(this.offsetValue);
			MpiUtils.sendBoolean(this.operative);
			MpiUtils.sendDate(this.modified);

			Logger.getRootLogger().debug(new StringBuilder().append("Data from class ").append(this.getClass().getSimpleName()).append(" sent to slave nodes.").toString());
		} catch (Exception e) {
			Logger.getRootLogger().error(new StringBuilder().append("Problems sending data from class ").append(this.getClass().getSimpleName()).append(" from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		// Mirrors the send order. Each link becomes a new object, so a null link on node 0 arrives
		// as an empty object, not null.
		try {
			this.sensor = new Sensor();
			this.sensor.receiveClassData();
			this.site = new Site();
			this.site.receiveClassData();
			this.sourceGroup = new SourceGroup();
			this.sourceGroup.receiveClassData();
			this.offsetType = new OffsetType();
			this.offsetType.receiveClassData();
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.addinfo = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.offsetValue =  MpiUtils.receiveDouble();
			this.operative = MpiUtils.receiveBoolean();
			this.modified =  MpiUtils.receiveDate();
			return (this);
		} catch (Exception e) {
			// Logs the receiving node and the exception, then rethrows.
			Logger.getRootLogger().error(new StringBuilder().append("Problems receiving data from class ").append(this.getClass().getSimpleName()).append(" into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
			throw e;
		}
	}

	@Override
	public String exportRecord() {
		String s = ";";
		String ot ="";
		// Each link is checked for null before its id is read, and a missing link leaves its
		// column empty.
		if(this.offsetType != null)
			ot = Long.toString(this.offsetType.getId());
		String se ="";
		if(this.sensor != null)
			se = Long.toString(this.sensor.getId());
		String so ="";
		if(this.sourceGroup != null)
			so = Long.toString(this.sourceGroup.getId());
		String si ="";
		if(this.site != null)
			si = Long.toString(this.site.getId());
		
		// Columns follow exportTitle, with the offset type id placed before the offset value, and
		// any "null" text from null fields is removed. For example, operative true, no offset type
		// and offsetValue 1.5 give "true;;1.5" in the middle of the line.
		return ((new String(id + s + Utils.trim(addinfo) + s + Utils.trim(code) +  s + Utils.trim(definition) + s + operative + s + ot + s + offsetValue  + s + se + s 
				+ si + s + so + s + modified))
				.replace("null", ""));
	}

	/**
	 * Header for exportRecord; keep both column lists in the same order.
	 */
	@Override
	public String exportTitle() {
		String s = ";";
		return (new String("id" + s + "addinfo" + s + "code" + s + "definition" + s + "operative" + s + "offsettypeid" 
				  + s + "offsetvalue" +  s + "sensorid" 
				  + s + "siteid" + s + "sourceGroupid"  + s + "modified"));
	}
	
	@Override
	public String toString() {
		return "SensorInstance [id=" + id + ", code=" + code + ", addinfo="
				+ addinfo + ", site=" + site + ", sensor=" + sensor
				+ ", sourceGroup=" + sourceGroup + ", offsetValue="
				+ offsetValue + ", offsetType=" + offsetType + ", operative="
				+ operative + ", definition=" + definition + ", modified="
				+ modified + "]";
	}

	// ////////////////////// getters setters //////////////////////////
	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAddinfo() {
		return addinfo;
	}

	public void setAddinfo(String addinfo) {
		this.addinfo = addinfo;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public Sensor getSensor() {
		return sensor;
	}

	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
	}

	public SourceGroup getSourceGroup() {
		return sourceGroup;
	}

	public void setSourceGroup(SourceGroup sourceGroup) {
		this.sourceGroup = sourceGroup;
	}

	public Double getOffsetValue() {
		return offsetValue;
	}

	public void setOffsetValue(Double offsetValue) {
		this.offsetValue = offsetValue;
	}

	public OffsetType getOffsetType() {
		return offsetType;
	}

	public void setOffsetType(OffsetType offsetType) {
		this.offsetType = offsetType;
	}

	public Boolean getOperative() {
		return operative;
	}

	public void setOperative(Boolean operative) {
		this.operative = operative;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
