/*
 * Persists and transfers one link between a logger and a variable. The link can be narrowed to a
 * sensor instance and sensor component, and it holds a logger file column number and name, an
 * import factor, a processing status, a qualifier group, a sample type and a modified timestamp.
 * Hibernate maps it with Envers auditing and a unique constraint on logger, variable, sensor
 * instance and sensor component, the same four values getPersistedRecord matches. For MPI,
 * sendClassData on node 0 first sends the seven referenced objects in a fixed order, then its own
 * scalar values, and receiveClassData rebuilds them in the same order. exportRecord and
 * exportTitle write matching semicolon-separated lines that refer to other records by id.
 */
package org.tordefen.ibg.odm.tables.loggers;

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

import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.SampleType;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.datavalues.QualifierGroup;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "loggervariables", catalog = "importandpublish", uniqueConstraints = @UniqueConstraint(columnNames = {
		"loggerid", "variableid", "sensorinstanceid", "sensorcomponentid" }))
public class LoggerVariable implements ITable {

	private static final long serialVersionUID = -6544781936497356741L;
	
	@Id
	@Column(name = "objectid")
	protected Long id;

	// Required and lazily loaded; saving or updating this row cascades to the referenced Variable.
	// The same SAVE_UPDATE cascade is set on the other six references.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "variableid", nullable = false)
	protected Variable variable;

	// Held as a String of up to 50 characters rather than a number, and null by default.
	@Column(length = 50)
	protected String loggerfilecolumnnumber = null;
	
	@Column(length = 50)
	protected String loggerfilecolumnname = null;
	
	// Defaults to 1.0 for objects built with the no-argument constructor; the full constructor and
	// copy overwrite it, possibly with null.
	protected Double importfactor = 1d;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "loggerid", nullable = false)
	protected Logger logger;


	// The column mapping requires it, but it is null by default, so it must be set before the row
	// is saved.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "processingstatusid", nullable = false)
	protected ProcessingStatus processingStatus = null;

	// Nullable; a missing sensor instance or sensor component is matched with IS NULL in
	// getPersistedRecord.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "sensorinstanceid", nullable = true)
	protected SensorInstance sensorInstance;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "sensorcomponentid", nullable = true)
	protected SensorComponent sensorComponent;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "qualifiergroupid", nullable = true)
	protected QualifierGroup qualifierGroup;
	
	// Required by the mapping, and exportRecord reads its id directly.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "sampletypeid", nullable = false)
	protected SampleType sampleType;
	
	@Column(name = "modified", columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	// Assigns each argument unchanged, id included; the required references are not checked here.
	public LoggerVariable(Long id,Double importfactor, Logger logger,
			String loggerfilecolumnname, String loggerfilecolumnnumber,
			ProcessingStatus processingStatus, QualifierGroup qualifierGroup,
			SampleType sampleType, SensorComponent sensorComponent,
			SensorInstance sensorInstance, Variable variable, Date modified) {
		super();
		this.id = id;
		this.variable = variable;
		this.loggerfilecolumnnumber = loggerfilecolumnnumber;
		this.loggerfilecolumnname = loggerfilecolumnname;
		this.importfactor = importfactor;
		this.logger = logger;
		this.processingStatus = processingStatus;
		this.qualifierGroup = qualifierGroup;
		this.sensorInstance = sensorInstance;
		this.sensorComponent = sensorComponent;
		this.sampleType = sampleType;
		this.modified = modified;
	}

	public LoggerVariable() {
		 super();
	}

	// Copies everything except id, which stays null until setId or createId assigns one.
	public LoggerVariable(final LoggerVariable other) {
		copy(other);
	}

	// The cast has no type check. References are copied as they are, so the copy shares the same
	// Logger, Variable and other entity instances with the source, and this.id is left untouched.
	@Override
	public void copy(final Object other) {
		final LoggerVariable source = (LoggerVariable) other;
		this.variable = source.getVariable();
		this.loggerfilecolumnnumber = source.getLoggerfilecolumnnumber();
		this.loggerfilecolumnname = source.getLoggerfilecolumnname();
		this.importfactor = source.getImportfactor();
		this.logger = source.getLogger();
		this.processingStatus = source.getProcessingStatus();
		this.qualifierGroup = source.getQualifierGroup();
		this.sensorInstance = source.getSensorInstance();
		this.sensorComponent = source.getSensorComponent();
		this.sampleType = source.getSampleType();
		this.modified = source.getModified();

	}

	// Finds the stored row with the same logger id, variable id, sensor instance and sensor
	// component, and returns the first match or null. Logger and variable must be non-null because
	// their ids are read directly. For example, logger id 5, variable id 7, no sensor instance and
	// sensor component id 3 give FROM LoggerVariable WHERE logger.id=5 AND variable.id=7 AND
	// sensorInstance IS NULL AND sensorComponent.id=3.
	@Override
	public ITable getPersistedRecord(final Session session, final ITable o) {

	//  unique key is logger, variable, sensor instance and sensor component
		final String tableClass = o.getClass().getSimpleName();
		final LoggerVariable s = (LoggerVariable) o;
		// Ids are concatenated into the query text. A null reference becomes an IS NULL test,
		// because an equality test with null never matches.
		final String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE logger.id=")
				.append(s.getLogger().getId())
				.append(" AND variable.id=").append(s.getVariable().getId())
				.append(s.getSensorInstance() == null ? " AND sensorInstance IS NULL" : " AND sensorInstance.id=" + s.getSensorInstance().getId())
				.append(s.getSensorComponent() == null ? " AND sensorComponent IS NULL" : " AND sensorComponent.id=" + s.getSensorComponent().getId())
				.toString();
		List<ITable> list = null;
		// Same handling as in LoggerFileType: on failure the transaction is rolled back and the
		// exception rethrown, and the finally block commits it if it is still active.
		final Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).list();
			tx.commit();
			if (list == null || list.size() == 0)
				return null;
		} catch (Exception e) {

			tx.rollback();
			throw e;
		} finally {
			if (tx.isActive())
				tx.commit();
		}
		return list == null ? null : list.get(0);
	}

	@Override
	public Long createId(final Session session) {
		// Draws a new id only when id is null or 0. The null check runs first, so unboxing for the
		// 0 comparison cannot fail.
		if (this.getId() == null || this.getId() == 0)
			this.setId(new ODMTableSequencer().getNextId(session));
		return getId();
	}

	// Only node 0 sends. The references go first, in the order logger, qualifierGroup, variable,
	// sensorInstance, sensorComponent, processingStatus, sampleType. Then come id, column number,
	// column name, import factor and modified, and receiveClassData reads them in exactly this
	// order.
	@Override
	public void sendClassData() throws Exception {
		final org.apache.log4j.Logger l = org.apache.log4j.Logger.getRootLogger();

		// only the master node sends
		if (MpiUtils.getNode() > 0)
			return;

		try {
			// A null reference is replaced by a fresh empty instance, so the same sequence of
			// sends happens every time and the receiving nodes stay in step.
			if (this.logger == null) {
				(new Logger()).sendClassData();
			} else
				logger.sendClassData();
			if (this.qualifierGroup == null) {
				(new QualifierGroup()).sendClassData();
			} else
				qualifierGroup.sendClassData();
			
			if (this.variable == null) {
				(new Variable()).sendClassData();
			} else
				variable.sendClassData();
			if (this.sensorInstance == null) {
				(new SensorInstance()).sendClassData();
			} else
				sensorInstance.sendClassData();
			if (this.sensorComponent == null) {
				(new SensorComponent()).sendClassData();
			} else
				sensorComponent.sendClassData();
			if (this.processingStatus == null) {
				(new ProcessingStatus()).sendClassData();
			} else
				processingStatus.sendClassData();
			if (this.sampleType == null) {
				(new SampleType()).sendClassData();
			} else
				sampleType.sendClassData();
			
			MpiUtils.sendLong(this.id);

			MpiUtils.sendString(this.loggerfilecolumnnumber);
			MpiUtils.sendString(this.loggerfilecolumnname);
			MpiUtils.sendDouble(this.importfactor);
			MpiUtils.sendDate(this.modified);
			
			l.debug("Logger variables sent to slave nodes.");

		} catch (Exception e) {
			l.error(new StringBuilder("Problems sending logger varaibles from node ")
					.append(MpiUtils.getNode()).append(" to slave nodes")
					.toString());
			throw e;
		}
	}

	// Creates a new object for each of the seven references and lets it read its own data, then
	// reads this row's own fields. A reference that was null on node 0 arrives as an empty object,
	// not as null. Returns this.
	@Override
	public Object receiveClassData() throws Exception {
		final org.apache.log4j.Logger l = org.apache.log4j.Logger.getRootLogger();

		try {
			this.logger = new Logger();
			this.logger.receiveClassData();
			this.qualifierGroup = new QualifierGroup();
			this.qualifierGroup.receiveClassData();
			this.variable = new Variable();
			this.variable.receiveClassData();
			this.sensorInstance = new SensorInstance();
			this.sensorInstance.receiveClassData();
			this.sensorComponent = new SensorComponent();
			this.sensorComponent.receiveClassData();
			this.processingStatus = new ProcessingStatus();
			this.processingStatus.receiveClassData();
			this.sampleType = new SampleType();
			this.sampleType.receiveClassData();
			this.id = MpiUtils.receiveLong();

			this.loggerfilecolumnnumber = MpiUtils.receiveString();
			this.loggerfilecolumnname = MpiUtils.receiveString();
			this.importfactor = MpiUtils.receiveDouble();
			this.modified = MpiUtils.receiveDate();
			return this;

		} catch (Exception e) {
			l.error(new StringBuilder(
					"Problems receiving logger variables into node ")
					.append(MpiUtils.getNode()).append("\n").append(e)
					.toString());
			throw e;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("LoggerVariable [id=").append(id)
				.append(", variable=").append(variable)
				.append(", loggerfilecolumnnumber=")
				.append(loggerfilecolumnnumber)
				.append(", loggerfilecolumnname=")
				.append(loggerfilecolumnname).append(", importfactor=")
				.append(importfactor).append(", logger=").append(logger)
				.append(", processingStatus=").append(processingStatus)
				.append(", sensorInstance=").append(sensorInstance)
				.append(", sensorComponent=").append(sensorComponent)
				.append(", qualifierGroup=").append(qualifierGroup)
				.append(", sampleType=").append(sampleType)
				.append(", modified=").append(modified).append("]").toString();
	}

	// Writes twelve fields in exportTitle's order, with referenced objects given by id.
	// qualifierGroup, sensorInstance, sensorComponent and variable are checked for null and become
	// empty fields when absent, so a row with no sensor component shows two adjacent semicolons.
	// logger, processingStatus and sampleType are dereferenced directly and must be set. Any
	// remaining null text, such as a null modified date, is then removed.
	@Override
	public String exportRecord() {
		String s = ";";
		String var = "";
		if (this.variable != null)
			var = Long.toString(this.variable.getId());
		String q = "";
		if(this.qualifierGroup != null)
			q = Long.toString(this.qualifierGroup.getId());
		String se = "";
		if(this.sensorInstance != null)
			se = Long.toString(this.sensorInstance.getId());
		String sc = "";
		if(this.sensorComponent != null)
			sc = Long.toString(this.sensorComponent.getId());
		return new String(this.id + s
				+ this.importfactor + s
				+ this.logger.getId() + s
				+ Utils.trim(this.loggerfilecolumnname) + s
				+ this.loggerfilecolumnnumber + s
				+ this.processingStatus.getId() + s
				+ q + s
				+ this.sampleType.getId() + s
				+ sc + s
				+ se + s
				+ var + s
				+ this.modified)
				.replace("null", "");
	}
	
	// Header line of twelve names, in the order exportRecord writes its values.
	@Override
	public String exportTitle() {
		String s = ";";
		return new String(new StringBuilder("id")
		.append(s).append("importfactor")
		.append(s).append("loggerid")
		.append(s).append("loggerfilecolumnname")
		.append(s).append("loggerfilecolumnnumber")
		.append(s).append("processingstatusid")
		.append(s).append("qualifiergroupid")
		.append(s).append("sampletypeid")
		.append(s).append("sensorcomponentid")
		.append(s).append("sensorinstanceid")
		.append(s).append("variableid")
		.append(s).append("modified")
		.toString());
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Variable getVariable() {
		return variable;
	}

	public void setVariable(Variable variable) {
		this.variable = variable;
	}

	public String getLoggerfilecolumnnumber() {
		return loggerfilecolumnnumber;
	}

	public void setLoggerfilecolumnnumber(String loggerfilecolumnnumber) {
		this.loggerfilecolumnnumber = loggerfilecolumnnumber;
	}

	public String getLoggerfilecolumnname() {
		return loggerfilecolumnname;
	}

	public void setLoggerfilecolumnname(String loggerfilecolumnname) {
		this.loggerfilecolumnname = loggerfilecolumnname;
	}

	public Double getImportfactor() {
		return importfactor;
	}

	public void setImportfactor(Double importfactor) {
		this.importfactor = importfactor;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}


	public ProcessingStatus getProcessingStatus() {
		return processingStatus;
	}

	public void setProcessingStatus(ProcessingStatus processingStatus) {
		this.processingStatus = processingStatus;
	}

	public SensorInstance getSensorInstance() {
		return sensorInstance;
	}

	public void setSensorInstance(SensorInstance sensorInstance) {
		this.sensorInstance = sensorInstance;
	}

	public SensorComponent getSensorComponent() {
		return sensorComponent;
	}

	public void setSensorComponent(SensorComponent sensorComponent) {
		this.sensorComponent = sensorComponent;
	}

	public QualifierGroup getQualifierGroup() {
		return qualifierGroup;
	}

	public void setQualifierGroup(QualifierGroup qualifierGroup) {
		this.qualifierGroup = qualifierGroup;
	}

	public SampleType getSampleType() {
		return sampleType;
	}

	public void setSampleType(SampleType sampleType) {
		this.sampleType = sampleType;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
