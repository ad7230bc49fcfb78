/*
 * Persists one status row per combination of sensor instance, site and variable, holding the
 * sensor component, a qualifier, a timestamp, the last data value with the time it last changed,
 * and a modified time. A row gets its key from the primary constructor, or from the store
 * constructor, which draws an id from ODMTableSequencer; other rows can be filled by copy.
 * getPersistedRecord finds a stored row by the same triple that the table's unique constraint
 * uses. sendClassData on the root MPI node and receiveClassData elsewhere move one record: first
 * each related object, then the scalar fields, so both sides must keep the same order. exportTitle
 * and exportRecord write a matching semicolon-separated header and line.
 */
package org.tordefen.ibg.odm.tables.management;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.Qualifier;
import org.tordefen.ibg.odm.tables.datavalues.QualifierGroup;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

/**
 * Envers records a revision for each change. TABLE_PER_CLASS gives any subclass its own full
 * table. The unique constraint allows only one row for a given sensor instance, site and variable,
 * whatever the component or qualifier.
 */
@Audited
/**
 * Persistent status of a sensor instance of a site-variable
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "sensordatastatus", catalog = "importandpublish", uniqueConstraints = @UniqueConstraint(columnNames = {
		"sensorinstanceid", "siteid", "variableid" }))
public class SensorDataStatus implements ITable {

	/**
	 * 
	 * serial version UID
	 * 
	 */
	private static final long serialVersionUID = 9191330682516335334L;

	// Primary key in column objectid. The mapping does not generate it; it is set by the primary
	// constructor, setId or createId.
	@Id
	@Column(name = "objectid")
	private Long id;

	// Has no annotation, so JPA still persists it in a column named after the field; the same
	// holds for lastdatavalue.
	Long issuenumber = null;

	// Each association is loaded lazily. Through the Hibernate MERGE cascade, merging this status
	// also merges the referenced object; the same settings apply to the sensor instance,
	// component, variable and qualifier.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE })
	@JoinColumn(name = "siteid", nullable = false)
	private Site site;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE })
	@JoinColumn(name = "sensorinstanceid", nullable = false)
	private SensorInstance sensorInstance;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE })
	@JoinColumn(name = "sensorcomponentid", nullable = false)
	private SensorComponent sensorComponent;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE })
	@JoinColumn(name = "variableid", nullable = false)
	private Variable variable;

	// Unlike the associations, the three date columns may be null, and their column type keeps the
	// time zone offset in the database.
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	private Date timestamp;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE })
	@JoinColumn(name = "qualifierid", nullable = false)
	private Qualifier qualifier = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date lastdatachange;
	protected Double lastdatavalue;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	// Hibernate needs a no-argument constructor to build loaded rows; every field starts null.
	public SensorDataStatus() {
	}

	// Copies every field except id, so the new object has a null id until createId or setId gives
	// it one.
	public SensorDataStatus(SensorDataStatus o) {
		this.copy(o);
	}

	/**
	 * Primary constructor
	 * 
	 */
	public SensorDataStatus(Long id, Long issuenumber, SensorComponent sensorComponent, SensorInstance sensorInstance,
	        Date lastdatachange, Double lastDataValue, Site site, Qualifier qualifier, Date timestamp, Variable variable,
	        Date modified) throws Exception {
		// Delegates all field assignment to the internal constructor, then sets the given id. A
		// later createId keeps that id unless it is null or 0.
		this(issuenumber, sensorComponent, sensorInstance, lastdatachange, lastDataValue, site, qualifier, timestamp,
		        variable, modified);
		this.id = id;
	}

	/**
	 * Internal constructor
	 * 
	 */
	public SensorDataStatus(Long issuenumber, SensorComponent sensorComponent, SensorInstance sensorInstance,
	        Date lastdatachange, Double lastDataValue, Site site, Qualifier qualifier, Date timestamp, Variable variable,
	        Date modified) throws Exception {
		// Only plain assignments happen here; any exception is printed and rethrown unchanged.
		try {
			this.issuenumber = issuenumber;
			this.site = site;
			this.sensorInstance = sensorInstance;
			this.sensorComponent = sensorComponent;
			this.variable = variable;
			this.timestamp = timestamp;
			this.qualifier = qualifier;
			this.lastdatachange = lastdatachange;
			this.lastdatavalue = lastDataValue;
			this.modified = modified;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Store constructor
	 * 
	 */
	public SensorDataStatus(Session s, Long issuenumber, SensorComponent sensorComponent, SensorInstance sensorInstance,
	        Date lastdatachange, Double lastDataValue, Site site, Qualifier qualifier, Date timestamp, Variable variable,
	        Date modified) throws Exception {
		// Once the fields are set, createId draws the next value from ODMTableSequencer through
		// the session, because id is still null at this point.
		this(issuenumber, sensorComponent, sensorInstance, lastdatachange, lastDataValue, site, qualifier, timestamp,
		        variable, modified);
		this.id = this.createId(s);
	}

	@Override
	public void copy(Object o) {
		// Throws ClassCastException for anything that is not a SensorDataStatus. The id is left as
		// it was, so copying a stored row into a new object does not duplicate its key.
		SensorDataStatus source = (SensorDataStatus) o;
		this.issuenumber = source.getIssuenumber();
		this.site = source.getSite();
		this.sensorInstance = source.getSensorInstance();
		this.sensorComponent = source.getSensorComponent();
		this.variable = source.getVariable();
		this.timestamp = source.getTimestamp();
		this.qualifier = source.getQualifier();
		this.modified = source.getModified();
		this.lastdatachange = source.getLastdatachange();
		this.lastdatavalue = source.getLastdatavalue();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		// The entity name comes from the runtime class, so a subclass is queried under its own
		// name. The three related ids are written into the HQL text; e.g. ids 3, 8 and 12 give
		// FROM SensorDataStatus WHERE sensorInstance.id=3 AND site.id=8 AND variable.id=12. A null
		// sensor instance, site or variable throws NullPointerException before any transaction
		// begins.
		String tableClass = o.getClass().getSimpleName();
		SensorDataStatus s = (SensorDataStatus) o;
		StringBuilder hqlQuery = new StringBuilder();
		hqlQuery.append("FROM ").append(tableClass).append(" WHERE ").append("sensorInstance.id=")
		        .append(s.getSensorInstance().getId()).append(" AND ").append("site.id=")
		        .append(s.getSite().getId()).append(" AND ").append("variable.id=")
		        .append(s.getVariable().getId());

		List<ITable> list = null;
		// The method begins and commits its own transaction on the caller's session. On failure it
		// rolls back and rethrows; an empty result gives null, and otherwise the first row of the
		// list is returned.
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hqlQuery.toString()).list();
			tx.commit();
			if (list == null || list.size() == 0) {
				return null;
			}
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			if (tx.isActive()) {
				tx.commit();
			}
		}
		return list.get(0);
	}

	@Override
	public void sendClassData() throws Exception {
		Logger l = Logger.getRootLogger();
		// only the root node sends the data
		int me = MpiUtils.getNode();
		// Nodes other than the root return at once; the matching read on those nodes is
		// receiveClassData.
		if (me > 0) {
			return;
		}
		try {
			// Related objects go first, in the order sensor instance, component, site, variable,
			// qualifier. For the first four, a null reference is replaced by a new empty object of
			// the same type, which sends its data instead, so a value is still sent at that
			// position.
			if (this.sensorInstance == null) {
				new SensorInstance().sendClassData();
			} else {
				this.sensorInstance.sendClassData();
			}
			if (this.sensorComponent == null) {
				new SensorComponent().sendClassData();
			} else {
				this.sensorComponent.sendClassData();
			}
			if (this.site == null) {
				new Site().sendClassData();
			} else {
				this.site.sendClassData();
			}
			if (this.variable == null) {
				new Variable().sendClassData();
			} else {
				this.variable.sendClassData();
			}
			if (this.qualifier == null) {
				new QualifierGroup().sendClassData();
			} else {
				this.qualifier.sendClassData();
			}
			// The scalars follow in the order id, issuenumber, timestamp, modified,
			// lastdatachange, lastdatavalue. receiveClassData reads them back in the same order,
			// so the two lists must change together.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendLong(this.issuenumber);
			MpiUtils.sendDate(this.timestamp);
			MpiUtils.sendDate(this.modified);
			MpiUtils.sendDate(this.lastdatachange);
			MpiUtils.sendDouble(this.lastdatavalue);
			l.debug("Site-variable status data sent to slave nodes.");
		} catch (Exception e) {
			// The failure is logged with this node's number and rethrown, so the caller sees the
			// original exception.
			l.error("Problems sending Site-variable status data from node " + MpiUtils.getNode() + " to slave nodes");
			throw (e);
		}
	}

	@Override
	/**
	 * Receive external tables
	 */
	public Object receiveClassData() throws Exception {
		Logger l = Logger.getRootLogger();
		try {
			// Each related object is replaced by a new instance and filled from the incoming data
			// in the sender's order. Any references held before, including ones Hibernate loaded,
			// are discarded.
			this.sensorInstance = new SensorInstance();
			this.sensorInstance.receiveClassData();
			this.sensorComponent = new SensorComponent();
			this.sensorComponent.receiveClassData();
			this.site = new Site();
			this.site.receiveClassData();
			this.variable = new Variable();
			this.variable.receiveClassData();
			this.qualifier = new Qualifier();
			this.qualifier.receiveClassData();
			// The scalar reads mirror the send order exactly; reading them in any other order
			// would assign values to the wrong fields.
			this.id = MpiUtils.receiveLong();
			this.issuenumber = MpiUtils.receiveLong();
			this.timestamp = MpiUtils.receiveDate();
			this.modified = MpiUtils.receiveDate();
			this.lastdatachange = MpiUtils.receiveDate();
			this.lastdatavalue = MpiUtils.receiveDouble();
		} catch (Exception e) {
			l.error("Problems receiving site-variable status data from node " + MpiUtils.getNode() + "\n" + e);
			throw (e);
		}
		// Returning this lets a caller create and fill a record in one expression.
		return this;
	}

	@Override
	public String toString() {
		return "SensorDataStatus [id=" + this.id + ", issuenumber=" + issuenumber + ", site=" + this.site
		        + ", sensorInstance=" + this.sensorInstance + ", sensorComponent=" + this.sensorComponent
		        + ", variable=" + this.variable + ", timestamp=" + this.timestamp + ", qualifier=" + this.qualifier
		        + ", lastdatachange=" + this.lastdatachange + ", lastdatavalue=" + this.lastdatavalue + ", modified="
		        + this.modified + "]";
	}

	@Override
	public Long createId(Session session) {
		// A null or 0 id counts as unassigned and any other id is kept, so repeated calls return
		// the same value and draw only one number from the sequencer.
		if ((this.getId() == null) || (this.getId() == 0)) {
			this.setId(new ODMTableSequencer().getNextId(session));
		}
		return this.getId();
	}

	@Override
	public String exportRecord() {
		// Each related id is read inside its own try block. A null reference throws, the empty
		// catch keeps the empty string, and that column comes out blank.
		String s = ";";
		String sc = "";
		String si = "";
		String sit = "";
		String var = "";
		String qual = "";
		try {
			sc = Long.toString(this.sensorComponent.getId());
		} catch (Exception e) {

		}
		try {
			si = Long.toString(this.sensorInstance.getId());
		} catch (Exception e) {

		}
		try {
			sit = Long.toString(this.site.getId());
		} catch (Exception e) {

		}
		try {
			var = Long.toString(this.variable.getId());
		} catch (Exception e) {

		}
		try {
			qual = Long.toString(this.qualifier.getId());
		} catch (Exception e) {

		}
		StringBuilder builder = new StringBuilder();
		// Column order is id, issuenumber, component, instance, lastdatachange, lastdatavalue,
		// site, qualifier, timestamp, variable, modified, matching exportTitle; a null scalar is
		// appended as the text null.
		builder.append(this.id).append(s). // id
		        append(this.issuenumber).append(s). // issuenumber
		        append(sc).append(s). // sensorcomponentId
		        append(si).append(s). // sensorinstanceid
		        append(this.lastdatachange).append(s). // lastdatachange
		        append(this.lastdatavalue).append(s). // lastdatavalue
		        append(sit).append(s). // siteid
		        append(qual).append(s). // qualifierid
		        append(this.timestamp).append(s). // timestamp
		        append(var).append(s). // variableid
		        append(this.modified); // modified
		// Each null becomes a single space and line breaks are removed, so a record stays on one
		// line; e.g. id 5 with a null issuenumber starts the line as 5; ;
		return new String(builder).replace("null", " ").replace("\n", "");
	}

	@Override
	public String exportTitle() {
		// The header labels follow the same order as exportRecord, so change both methods together
		// to keep the columns aligned.
		String s = ";";
		StringBuilder builder = new StringBuilder();
		// @formatter:off
		builder.append("id").append(s). // id
				append("issuneumber").append(s). // issuenumber
		        append("sensorcomponentid").append(s). // sensorcomponentId
		        append("sensorinstanceid").append(s). // sensorinstanceid
		        append("lastdatachange").append(s). // lastdatachange
		        append("lastdatavalue").append(s). // lastdatavalue
		        append("siteid").append(s). // siteid
		        append("qualifier").append(s). // qualifier
		        append("timestamp").append(s). // timestamp
		        append("variableid").append(s). // variableid
		        append("modified"); // modified
		// @formatter:on
		return new String(builder);
	}
	
	@Override
	public Long getId() {
		return this.id;
	}

	// An id set here that is neither null nor 0 is kept by later createId calls instead of a new
	// one being drawn.
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the issuenumber
	 */
	public Long getIssuenumber() {
		return issuenumber;
	}

	/**
	 * @param issuenumber the issuenumber to set
	 */
	public void setIssuenumber(Long issuenumber) {
		this.issuenumber = issuenumber;
	}

	/**
	 * @return the site
	 */
	public Site getSite() {
		return site;
	}

	/**
	 * @param site the site to set
	 */
	public void setSite(Site site) {
		this.site = site;
	}

	/**
	 * @return the sensorInstance
	 */
	public SensorInstance getSensorInstance() {
		return sensorInstance;
	}

	/**
	 * @param sensorInstance the sensorInstance to set
	 */
	public void setSensorInstance(SensorInstance sensorInstance) {
		this.sensorInstance = sensorInstance;
	}

	/**
	 * @return the sensorComponent
	 */
	public SensorComponent getSensorComponent() {
		return sensorComponent;
	}

	/**
	 * @param sensorComponent the sensorComponent to set
	 */
	public void setSensorComponent(SensorComponent sensorComponent) {
		this.sensorComponent = sensorComponent;
	}

	/**
	 * @return the variable
	 */
	public Variable getVariable() {
		return variable;
	}

	/**
	 * @param variable the variable to set
	 */
	public void setVariable(Variable variable) {
		this.variable = variable;
	}

	/**
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the qualifier
	 */
	public Qualifier getQualifier() {
		return qualifier;
	}

	/**
	 * @param qualifier the qualifier to set
	 */
	public void setQualifier(Qualifier qualifier) {
		this.qualifier = qualifier;
	}

	/**
	 * @return the modified
	 */
	public Date getModified() {
		return modified;
	}

	/**
	 * @param modified the modified to set
	 */
	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * @return the lastdatachange
	 */
	public Date getLastdatachange() {
		return lastdatachange;
	}

	/**
	 * @param lastdatachange the lastdatachange to set
	 */
	public void setLastdatachange(Date lastdatachange) {
		this.lastdatachange = lastdatachange;
	}

	/**
	 * @return the lastdatavalue
	 */
	public Double getLastdatavalue() {
		return lastdatavalue;
	}

	/**
	 * @param lastdatavalue the lastdatavalue to set
	 */
	public void setLastdatavalue(Double lastdatavalue) {
		this.lastdatavalue = lastdatavalue;
	}

}
