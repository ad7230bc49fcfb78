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

@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "sensordatastatus", catalog = "importandpublish", uniqueConstraints = @UniqueConstraint(columnNames = { "sensorinstanceid",
		"siteid", "variableid" }))
public class SensorDataStatus implements ITable {

	private static final long	serialVersionUID	= 9191330682516335334L;

	@Id
	@Column(name = "objectid")
	private Long				id;

	Long						issuenumber			= null;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinColumn(name = "siteid", nullable = false)
	private Site				site;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinColumn(name = "sensorinstanceid", nullable = false)
	private SensorInstance		sensorInstance;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinColumn(name = "sensorcomponentid", nullable = false)
	private SensorComponent		sensorComponent;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinColumn(name = "variableid", nullable = false)
	private Variable			variable;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	private Date				timestamp;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinColumn(name = "qualifierid", nullable = false)
	private Qualifier			qualifier			= null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date				lastdatachange;

	protected Double			lastdatavalue;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date				modified;

	public SensorDataStatus( ) {

	}

	public SensorDataStatus(SensorDataStatus o) {
		this.copy(o);
	}

	public SensorDataStatus(Long id, Long issuenumber, SensorComponent sensorComponent, SensorInstance sensorInstance,
			Date lastdatachange, Double lastDataValue, Site site, Qualifier qualifier, Date timestamp, Variable variable,
			Date modified) throws Exception {
		this(issuenumber, sensorComponent, sensorInstance, lastdatachange, lastDataValue, site, qualifier, timestamp, variable,
				modified);
		this.id = id;
	}

	public SensorDataStatus(Long issuenumber, SensorComponent sensorComponent, SensorInstance sensorInstance,
			Date lastdatachange, Double lastDataValue, Site site, Qualifier qualifier, Date timestamp, Variable variable,
			Date modified) throws Exception {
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

	public SensorDataStatus(Session session, Long issuenumber, SensorComponent sensorComponent, SensorInstance sensorInstance,
			Date lastdatachange, Double lastDataValue, Site site, Qualifier qualifier, Date timestamp, Variable variable,
			Date modified) throws Exception {
		this(issuenumber, sensorComponent, sensorInstance, lastdatachange, lastDataValue, site, qualifier, timestamp, variable,
				modified);
		this.id = this.createId(session);
	}

	@Override
	public void copy(Object o) {
		SensorDataStatus other = (SensorDataStatus) o;

		this.issuenumber = other.getIssuenumber();
		this.site = other.getSite();
		this.sensorInstance = other.getSensorInstance();
		this.sensorComponent = other.getSensorComponent();
		this.variable = other.getVariable();
		this.timestamp = other.getTimestamp();
		this.qualifier = other.getQualifier();
		this.modified = other.getModified();
		this.lastdatachange = other.getLastdatachange();
		this.lastdatavalue = other.getLastdatavalue();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();

		SensorDataStatus record = (SensorDataStatus) o;
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE sensorInstance.id=")
				.append(record.getSensorInstance().getId()).append(" AND site.id=").append(record.getSite().getId()).append(
						" AND variable.id=").append(record.getVariable().getId()).toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {

			list = session.createQuery(hql).list();
			tx.commit();
			if ((list == null) || (list.size() == 0)) {
				return null;
			}
		} catch (Exception e) {
			tx.rollback();
		} finally {
			if (tx.isActive()) {
				tx.commit();
			}
		}
		return list.get(0);
	}

	@Override
	public void sendClassData() throws Exception {

		Logger logger = Logger.getRootLogger();

		if (MpiUtils.getNode() > 0) {
			return;
		}

		try {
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
			MpiUtils.sendLong(id);
			MpiUtils.sendLong(issuenumber);
			MpiUtils.sendDate(this.timestamp);
			MpiUtils.sendDate(modified);
			MpiUtils.sendDate(lastdatachange);
			MpiUtils.sendDouble(lastdatavalue);

			logger.debug("Site-variable status data sent to slave nodes.");

		} catch (Exception e) {
			logger.error(new StringBuilder("Problems sending Site-variable status data from node ").append(MpiUtils.getNode()).append(
					" to slave nodes").toString());
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			this.sensorInstance = new org.tordefen.ibg.odm.tables.sensors.SensorInstance();
			this.sensorInstance.receiveClassData();
			this.sensorComponent = new org.tordefen.ibg.odm.tables.sensors.SensorComponent();
			this.sensorComponent.receiveClassData();
			this.site = new org.tordefen.ibg.odm.tables.sites.Site();
			this.site.receiveClassData();
			this.variable = new org.tordefen.ibg.odm.tables.cv.Variable();
			this.variable.receiveClassData();
			this.qualifier = new org.tordefen.ibg.odm.tables.datavalues.Qualifier();
			this.qualifier.receiveClassData();
			this.id = MpiUtils.receiveLong();
			this.issuenumber = MpiUtils.receiveLong();
			this.timestamp = MpiUtils.receiveDate();
			this.modified = MpiUtils.receiveDate();
			this.lastdatachange = MpiUtils.receiveDate();
			this.lastdatavalue = MpiUtils.receiveDouble();

		} catch (Exception e) {
			logger.error(new StringBuilder("Problems receiving site-variable status data from node ").append(MpiUtils.getNode())
					.append("\n").append(e).toString());
			throw e;
		}
		return (Object) this;
	}

	@Override
	public String toString() {
		return "SensorDataStatus [id=" + this.id + ", issuenumber=" + this.issuenumber + ", site=" + this.site + ", sensorInstance="
				+ this.sensorInstance + ", sensorComponent=" + this.sensorComponent + ", variable=" + this.variable
				+ ", timestamp=" + this.timestamp + ", qualifier=" + this.qualifier + ", lastdatachange=" + this.lastdatachange
				+ ", lastdatavalue=" + this.lastdatavalue + ", modified=" + this.modified + "]";
	}

	@Override
	public Long createId(Session session) {
		if ((this.getId() == null) || (this.getId() == 0)) {
			this.setId(new ODMTableSequencer().getNextId(session));
		}
		return this.getId();
	}

	@Override
	public String exportRecord( ) {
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
		return new String(this.id + s + this.issuenumber + s + sc + s + si + s + this.lastdatachange + s + this.lastdatavalue + s
				+ sit + s + qual + s + this.timestamp + s + var + s + this.modified).replace("null", " ").replace("\n", "");
	}

	@Override
	public String exportTitle( ) {
		String s = ";";
		return new String(new StringBuilder("id").append(s).append("issuneumber").append(s).append("sensorcomponentid").append(s)
				.append("sensorinstanceid").append(s).append("lastdatachange").append(s).append("lastdatavalue").append(s).append(
						"siteid").append(s).append("qualifier").append(s).append("timestamp").append(s).append("variableid").append(
						s).append("modified").toString());
	}

	@Override
	public Long getId( ) {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getIssuenumber( ) {
		return issuenumber;
	}

	public void setIssuenumber(Long issuenumber) {
		this.issuenumber = issuenumber;
	}

	public Site getSite( ) {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public SensorInstance getSensorInstance( ) {
		return sensorInstance;
	}

	public void setSensorInstance(SensorInstance sensorInstance) {
		this.sensorInstance = sensorInstance;
	}

	public SensorComponent getSensorComponent( ) {
		return sensorComponent;
	}

	public void setSensorComponent(SensorComponent sensorComponent) {
		this.sensorComponent = sensorComponent;
	}

	public Variable getVariable( ) {
		return variable;
	}

	public void setVariable(Variable variable) {
		this.variable = variable;
	}

	public Date getTimestamp( ) {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Qualifier getQualifier( ) {
		return qualifier;
	}

	public void setQualifier(Qualifier qualifier) {
		this.qualifier = qualifier;
	}

	public Date getModified( ) {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public Date getLastdatachange( ) {
		return lastdatachange;
	}

	public void setLastdatachange(Date lastdatachange) {
		this.lastdatachange = lastdatachange;
	}

	public Double getLastdatavalue( ) {
		return lastdatavalue;
	}

	public void setLastdatavalue(Double lastdatavalue) {
		this.lastdatavalue = lastdatavalue;
	}

}
