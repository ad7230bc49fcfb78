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
import org.tordefen.ibg.odm.tables.management.DataTableClass;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "logger", catalog = "importandpublish", uniqueConstraints = { @UniqueConstraint(columnNames = { "code", "timestampfrom" }) })
public class Logger implements ITable {

	/**
	 * Default generated serial version id
	 */
	private static final long serialVersionUID = -4080581455179547852L;

	/**
	 * Mandatory data
	 */
	@Id
	@Column(name = "objectid")
	protected Long id;
	@Column(length = 50, nullable = false)
	protected String timeZone = null;
	@Column(name = "code", length = 250, unique = false, nullable = false)
	protected String code = null;
	@Column(columnDefinition = "text")
	protected String definition = null;
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
	protected Date timestampfrom = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date timestampto = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = CascadeType.MERGE)
	@JoinColumn(name = "filetypeid", nullable = false)
	protected LoggerFileType loggerFileType = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = CascadeType.MERGE)
	@JoinColumn(name = "datatableclassid", nullable = true)
	protected DataTableClass dataTableClass = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = CascadeType.MERGE)
	@JoinColumn(name = "sourceid", nullable = false)
	protected Source source = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = CascadeType.MERGE)
	@JoinColumn(name = "siteid", nullable = false)
	protected Site site = null;
	protected Integer technicalwarningdays = null;
	protected Boolean notify = true;

	/**
	 * Monitoring information
	 */
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	/**
	 * Constructors
	 */

	public Logger() {
		super();
	}

	public Logger(Long id, String code, DataTableClass dataTableClass, String definition, LoggerFileType loggerFileType, Boolean notify,
			Site site, Source source, Integer technicalwarningdays, Date timestampfrom, Date timestampto, String timeZone, Date modified) {
		super();
		this.id = id;
		this.timeZone = timeZone;
		this.code = code;
		this.definition = definition;
		this.timestampfrom = timestampfrom;
		this.timestampto = timestampto;
		this.loggerFileType = loggerFileType;
		this.dataTableClass = dataTableClass;
		this.source = source;
		this.site = site;
		this.technicalwarningdays = technicalwarningdays;
		this.notify = notify;
		this.modified = modified;
	}

	public Logger(Logger o) {
		copy(o);
	}

	/**
	 * Copies data from another data table to this
	 */
	@Override
	public void copy(Object o) {
		Logger t = (Logger) o;
		code = t.getCode();
		definition = t.getDefinition();
		timeZone = t.getTimeZone();
		timestampfrom = t.getTimestampfrom();
		timestampto = t.getTimestampto();
		loggerFileType = t.getLoggerFileType();
		dataTableClass = t.getDataTableClass();
		source = t.getSource();
		site = t.getSite();
		technicalwarningdays = t.getTechnicalwarningdays();
		notify = t.getNotify();
		modified = t.getModified();
	}

	/**
	 * Gets a persisted record from another record
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String sclass = o.getClass().getSimpleName();
		Logger t = (Logger) o;

		String hql = new StringBuilder("FROM ").append(sclass).append(" WHERE code=:code AND timestampfrom='")
				.append(t.getTimestampfrom()).append("'").toString();

		List<ITable> res = null;

		Transaction tx = session.beginTransaction();
		try {
			res = session.createQuery(hql).setParameter("code", t.getCode()).list();
			tx.commit();

			if (res == null || res.size() == 0) {
				return null;
			}
		} catch (Exception e) {
			tx.rollback();
		} finally {
			if (tx.isActive()) {
				tx.commit();
			}
		}
		return res.get(0);
	}

	/**
	 * Creates an id for a new record
	 */
	@Override
	public Long createId(Session session) {
		if (getId() == null || getId() == 0) {
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}

	/**
	 * Sends all the class data to the rest of nodes
	 */
	@Override
	public void sendClassData() throws Exception {
		org.apache.log4j.Logger log = org.apache.log4j.Logger.getRootLogger();

		if (MpiUtils.getNode() > 0) {
			return;
		}

		try { // Sending data from dependent logger objects
			if (dataTableClass == null) {
				(new DataTableClass()).sendClassData();
			} else {
				dataTableClass.sendClassData();
			}

			if (loggerFileType == null) {
				(new LoggerFileType()).sendClassData();
			} else {
				loggerFileType.sendClassData();
			}

			if (source == null) {
				(new Source()).sendClassData();
			} else {
				source.sendClassData();
			}

			if (site == null) {
				(new Site()).sendClassData();
			} else {
				site.sendClassData();
			}

			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(timeZone);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(timestampfrom);
			MpiUtils.sendDate(timestampto);
			MpiUtils.sendInteger(technicalwarningdays);
			MpiUtils.sendBoolean(notify);
			MpiUtils.sendDate(modified);

			log.debug("Logger data sent to slave nodes.");

		} catch (Exception e) {
			log.error(new StringBuilder().append("Problems sending logger data from node ").append(MpiUtils.getNode())
					.append(" to slave nodes").toString());
			throw e;
		}
	}

	/**
	 * Receives all the class data from master node
	 */
	@Override
	public Object receiveClassData() throws Exception {
		org.apache.log4j.Logger log = org.apache.log4j.Logger.getRootLogger();

		try {
			dataTableClass = new DataTableClass();
			dataTableClass.receiveClassData();
			loggerFileType = new LoggerFileType();
			loggerFileType.receiveClassData();
			source = new Source();
			source.receiveClassData();
			site = new Site();
			site.receiveClassData();

			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.timeZone = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.timestampfrom = MpiUtils.receiveDate();
			this.timestampto = MpiUtils.receiveDate();
			technicalwarningdays = MpiUtils.receiveInteger();
			notify = MpiUtils.receiveBoolean();
			this.modified = MpiUtils.receiveDate();
			return this;

		} catch (Exception e) {
			log.error(new StringBuilder().append("Problems receiving logger data into node ").append(MpiUtils.getNode()).append("\n")
					.append(e).toString());
			throw e;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Logger [id=");
		builder.append(id);
		builder.append(", timeZone=");
		builder.append(timeZone);
		builder.append(", code=");
		builder.append(code);
		builder.append(", definition=");
		builder.append(definition);
		builder.append(", timestampfrom=");
		builder.append(timestampfrom);
		builder.append(", timestampto=");
		builder.append(timestampto);
		builder.append(", loggerFileType=");
		builder.append(loggerFileType);
		builder.append(", dataTableClass=");
		builder.append(dataTableClass);
		builder.append(", source=");
		builder.append(source);
		builder.append(", site=");
		builder.append(site);
		builder.append(", technicalwarningdays=");
		builder.append(technicalwarningdays);
		builder.append(", notify=");
		builder.append(notify);
		builder.append(", modified=");
		builder.append(modified);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Exports the Data in csv format
	 */
	@Override
	public String exportRecord() {
		String separator = ";";

		String dtc = "";
		if (dataTableClass != null)
			dtc = Long.toString(dataTableClass.getId());

		String lft = "";
		if (loggerFileType != null)
			lft = Long.toString(loggerFileType.getId());

		String si = "";
		if (site != null)
			si = Long.toString(site.getId());

		String so = "";
		if (source != null)
			so = Long.toString(source.getId());

		return new String(new StringBuilder().append(id).append(separator).append(Utils.trim(code)).append(separator).append(dtc)
				.append(separator).append(Utils.trim(definition)).append(separator).append(lft).append(separator).append(notify)
				.append(separator).append(si).append(separator).append(so).append(separator).append(technicalwarningdays).append(separator)
				.append(timestampfrom).append(separator).append(timestampto).append(separator).append(timeZone).append(separator)
				.append(modified).toString()).replace("null", "");
	}

	@Override
	public String exportTitle() {
		String separator = ";";

		return new String(new StringBuilder().append("id").append(separator).append("code").append(separator).append("datatableclassid")
				.append(separator).append("definition").append(separator).append("loggerfiletypeid").append(separator).append("notify")
				.append(separator).append("siteid").append(separator).append("sourceid").append(separator).append("technicalwarningdays")
				.append(separator).append("timestampfrom").append(separator).append("timestampto").append(separator).append("timeZone")
				.append(separator).append("modified").toString());
	}

	/**
	 * Accessors
	 */
	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public Date getTimestampfrom() {
		return timestampfrom;
	}

	public void setTimestampfrom(Date timestampfrom) {
		this.timestampfrom = timestampfrom;
	}

	public Date getTimestampto() {
		return timestampto;
	}

	public void setTimestampto(Date timestampto) {
		this.timestampto = timestampto;
	}

	public LoggerFileType getLoggerFileType() {
		return loggerFileType;
	}

	public void setLoggerFileType(LoggerFileType loggerFileType) {
		this.loggerFileType = loggerFileType;
	}

	public DataTableClass getDataTableClass() {
		return dataTableClass;
	}

	public void setDataTableClass(DataTableClass dataTableClass) {
		this.dataTableClass = dataTableClass;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public Integer getTechnicalwarningdays() {
		return technicalwarningdays;
	}

	public void setTechnicalwarningdays(Integer technicalwarningdays) {
		this.technicalwarningdays = technicalwarningdays;
	}

	public Boolean getNotify() {
		return notify;
	}

	public void setNotify(Boolean notify) {
		this.notify = notify;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
