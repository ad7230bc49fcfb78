/*
 * Persisted, audited description of a data logger: its code and validity period, its time zone,
 * and links to a file type, a data table class, a source and a site. It also holds the column
 * positions, separator and date-time format used to read the logger's files. A logger is
 * identified in the database by code together with timestampfrom, a pair used by both the unique
 * constraint and getPersistedRecord. Node 0 sends a logger over MPI by first sending its four
 * linked objects and then its own fields, and other nodes rebuild it in receiveClassData in
 * exactly that order. Export writes one semicolon-separated line per logger, with each linked
 * object reduced to its id.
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
import org.tordefen.ibg.odm.tables.management.DataTableClass;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

/**
*db tables relations:
* logger-site:Many-To-One
* logger-source:Many-To-One
* logger-loggerfiletype:Many-To-One
* logger-datatableclass:Many-To-One
 */
@Entity
@Audited
@Table(name = "logger" ,catalog = "importandpublish", uniqueConstraints =
@UniqueConstraint(columnNames = {"code", "timestampfrom" }))
public class Logger implements ITable {
	private static final long serialVersionUID = -4080581455179547852L;
	@Id
 	@Column(name = "objectid")
 	protected Long id;
 	@Column( length = 50, nullable = false )
 	protected String timeZone = null;
 	// The code alone is not unique. The table constraint makes it unique only together with
 	// timestampfrom, so one code can have several rows with different start times.
 	@Column(name = "code", length = 250, unique = false, nullable = false )
 	protected String code = null;
 	@Column(columnDefinition = "text")
 	protected String definition = null;
 	// The start of validity is part of the natural key, and the lookup in getPersistedRecord
 	// matches on it together with code.
 	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
	protected Date timestampfrom = null;
 	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date timestampto = null;
	// Each linked row is loaded lazily, and merge operations on the logger cascade to it. The file
	// type, source and site joins are declared not null.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = CascadeType.MERGE)
	@JoinColumn(name = "filetypeid", nullable = false)
	protected LoggerFileType loggerFileType = null;
	// This is the only link whose join column may be null, and getDatatableclassname and
	// exportRecord both check for that case.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = CascadeType.MERGE)
	@JoinColumn(name = "datatableclassid", nullable = true)
	protected DataTableClass dataTableClass = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = CascadeType.MERGE )
	@JoinColumn(name = "sourceid", nullable = false)
 	protected Source source = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = CascadeType.MERGE )
	@JoinColumn(name = "siteid", nullable = false)
	protected Site site = null;
 	protected Integer technicalwarningdays = null;
 	// Starts as true for a logger built with the no-argument constructor. The other constructors
 	// and copy overwrite it with the value given.
 	protected Boolean notify = true;
 	@Column( length = 50, unique = false, nullable = true)
	protected String processorclasscode;
	// Column positions used to find values in a logger's file. They are boxed Integers, so an
	// unset position stays null through sending, receiving and export.
	protected Integer fromdatetimecolumnnumber;
 	@Column( nullable = true )
	protected Integer todatetimecolumnnumber;
 	@Column( nullable = true )
	protected Integer sitecodecolumnnumber;
 	@Column( nullable = true )
	protected Integer objectidcolumnnumber;
 	@Column( nullable = true )
	protected Integer qualifieridcolumnnumber;
 	// The field separator for this logger's files, which is separate from the semicolon used by
 	// exportRecord.
 	@Column( nullable = true )
	protected  String separator;
 	@Column( length = 50, nullable = true )
	protected String datetimeformat;
 	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
 	protected Date modified;

	public Logger() {
		super();
	}

	// Sets the core fields only. The column-mapping and parsing fields stay null.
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

	public Logger(Long id, String code, DataTableClass dataTableClass,String datetimeformat,String definition,Integer fromdatetimecolumnnumber,Boolean notify,
			Integer objectidcolumnnumber,String processorclasscode,
			Integer qualifieridcolumnnumber,String separator,Site site,Integer sitecodecolumnnumber,Source source,Integer technicalwarningdays,
			Integer todatetimecolumnnumber,Date timestampfrom,Date timestampto,String timeZone, Date modified) {
		// Reuses the shorter constructor with null for loggerFileType, so a logger built this way
		// has no file type until setLoggerFileType is called.
		this(id, code, dataTableClass, definition, null, notify, site, source, technicalwarningdays, timestampfrom, timestampto, timeZone, modified);
		this.processorclasscode = processorclasscode;
		this.fromdatetimecolumnnumber = fromdatetimecolumnnumber;
		this.todatetimecolumnnumber = todatetimecolumnnumber;
		this.sitecodecolumnnumber = sitecodecolumnnumber;
		this.objectidcolumnnumber = objectidcolumnnumber;
		this.qualifieridcolumnnumber = qualifieridcolumnnumber;
		this.separator = separator;
		this.datetimeformat = datetimeformat;
	}

	public Logger(Logger o) {
		copy(o);
	}

	@Override
	public void copy(Object o) {
		// Copies every field except id. The linked objects are assigned by reference, so the copy
		// and the source share the same instances.
		Logger a = (Logger) o;
		this.timeZone = a.timeZone;
		this.code = a.code;
		this.definition = a.definition;
		this.timestampfrom = a.timestampfrom;
		this.timestampto = a.timestampto;
		this.loggerFileType = a.loggerFileType;
		this.dataTableClass = a.dataTableClass;
		this.site = a.site;
		this.source = a.source;
		this.technicalwarningdays = a.technicalwarningdays;
		this.notify = a.notify;
		this.processorclasscode = a.processorclasscode;
		this.fromdatetimecolumnnumber = a.fromdatetimecolumnnumber;
		this.todatetimecolumnnumber = a.todatetimecolumnnumber;
		this.sitecodecolumnnumber = a.sitecodecolumnnumber;
		this.objectidcolumnnumber = a.objectidcolumnnumber;
		this.qualifieridcolumnnumber = a.qualifieridcolumnnumber;
		this.separator = a.separator;
		this.datetimeformat = a.datetimeformat;
		this.modified = a.modified;
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		// The entity name comes from the runtime class of o, so the HQL targets the mapped class
		// that was passed in.
		String tableClass = o.getClass().getSimpleName();
		Logger s = (Logger) o;
		// Looks the row up by code and timestampfrom, the same pair as the unique constraint, so
		// at most one row matches.
		String hql =  new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code").
				append(" AND timestampfrom=:timestampfrom").toString();
		List<ITable>list= null;
		// Uses its own transaction. It commits after the query, and on failure rolls back and
		// rethrows. The finally block commits only if the transaction is still open.
		Transaction tx = session.beginTransaction();
		try {
			list = ((List<ITable>)session.createQuery(hql).setParameter("code", s.getCode()).setParameter("timestampfrom", s.getTimestampfrom()).list());
			tx.commit();
			if (list == null || list.size() == 0) {return null;}
		} catch (Exception e) {
			tx.rollback();
			throw e;
		}finally {if (tx.isActive()) {tx.commit();}}
		return list.get(0);
	}


	@Override
	public Long createId(Session session)  {
		// Both null and 0 mean no id yet. Any other value is kept, so calling this again does not
		// use up another sequence number.
		if (this.getId() == null || this.getId()== 0l ) {
			this.setId(new ODMTableSequencer().getNextId(session));
		}
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		org.apache.log4j.Logger l = org.apache.log4j.Logger.getRootLogger();
		// Only node 0 sends. Other nodes return at once and write nothing to the stream.
		if (MpiUtils.getNode() > 0 ) {return;}
		// The linked objects go first in the fixed order data table class, file type, site,
		// source. A null link is replaced by a fresh empty instance, so the receiver always reads
		// four blocks before the logger's own fields.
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
			if (site == null) {
				new Site().sendClassData();
			}else {
				site.sendClassData();
			}
			if (source == null) {
				new Source().sendClassData();
			}else {
				source.sendClassData();
			}
			// The logger's own fields follow in an order that receiveClassData mirrors value for
			// value. A new field must be added at the same position in both methods, or every
			// later value will be read into the wrong field.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(timeZone);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(timestampfrom);
			MpiUtils.sendDate(timestampto);
			MpiUtils.sendInteger(technicalwarningdays);
			MpiUtils.sendBoolean(notify);
			MpiUtils.sendString(processorclasscode);
			MpiUtils.sendInteger(fromdatetimecolumnnumber);
			MpiUtils.sendInteger(todatetimecolumnnumber);
			MpiUtils.sendInteger(sitecodecolumnnumber);
			MpiUtils.sendInteger(objectidcolumnnumber);
			MpiUtils.sendInteger(qualifieridcolumnnumber);
			MpiUtils.sendString(separator);
			MpiUtils.sendString(datetimeformat);
			MpiUtils.sendDate(modified);
			l.debug("Logger data sent to slave nodes.");
		} catch (Exception e) {
			l.error(new StringBuilder("Problems sending logger data from node ").append(MpiUtils.getNode()).
					append(" to slave nodes").toString());
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		org.apache.log4j.Logger l = org.apache.log4j.Logger.getRootLogger();
		try {
			// Each link is rebuilt as a new instance from the stream. After receiving, none of the
			// four links is null, even when the sender had none and sent an empty placeholder.
			dataTableClass = new DataTableClass();
			dataTableClass.receiveClassData();
			loggerFileType = new LoggerFileType();
			loggerFileType.receiveClassData();
			site = new Site(); site.receiveClassData();
			source = new Source(); source.receiveClassData();
			// Reads the logger's own fields in the order that sendClassData wrote them.
			id=MpiUtils.receiveLong();
			code=MpiUtils.receiveString();
			timeZone=MpiUtils.receiveString();
			definition=MpiUtils.receiveString();
			timestampfrom=MpiUtils.receiveDate();
			timestampto=MpiUtils.receiveDate();
			technicalwarningdays=MpiUtils.receiveInteger();
			notify=MpiUtils.receiveBoolean();
			processorclasscode=MpiUtils.receiveString();
			fromdatetimecolumnnumber=MpiUtils.receiveInteger();
			todatetimecolumnnumber=MpiUtils.receiveInteger();
			sitecodecolumnnumber=MpiUtils.receiveInteger();
			objectidcolumnnumber=MpiUtils.receiveInteger();
			qualifieridcolumnnumber=MpiUtils.receiveInteger();
			separator=MpiUtils.receiveString();
			datetimeformat=MpiUtils.receiveString();
			modified=MpiUtils.receiveDate();
			return this;
		}catch(Exception e) {
			// Logs the receiving node number and the exception text, then rethrows.
			l.error(new StringBuilder("Problems receiving logger data into node ").append(MpiUtils.getNode()).
					append("\n").append(e).toString());
			throw e;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("Logger [id=").append(id).append(", timeZone=").append(timeZone).append(", code=")
				.append(code).append(", definition=").append(definition).append(", timestampfrom=")
				.append(timestampfrom).append(", timestampto=").append(timestampto).append(", loggerFileType=")
						.append(loggerFileType).append(", dataTableClass=").append(dataTableClass)
						.append(", source=").append(source).append(", site=").append(site).
								 append(", technicalwarningdays=").append(technicalwarningdays).append(", notify=")
										.append(notify).append(", processorclasscode=").append(processorclasscode).
														 append(", fromdatetimecolumnnumber=").append(fromdatetimecolumnnumber)
														 .append(", todatetimecolumnnumber=").append(todatetimecolumnnumber).
																 append(", sitecodecolumnnumber=").append(sitecodecolumnnumber).
																 	 append(", objectidcolumnnumber=").append(objectidcolumnnumber).
																	  append(", qualifieridcolumnnumber=").append(qualifieridcolumnnumber).
																	  	 append(", separator=").append(separator).
																		  	append(", datetimeformat=").append(datetimeformat).
																		  		append(", modified=").append(modified).
																		  			append("]").toString();
	}

	@Override
	public String exportRecord() {
		String s =";";
		// Each link is written as its id, or as an empty field when the link is null.
		String si = "";
		String so = "";
		if(source != null) {so = Long.toString(source.getId());}
		if(site != null) {si = Long.toString(site.getId());}
		String dtc = "";
		if (dataTableClass != null)
			dtc = Long.toString(dataTableClass.getId());
		String lft = "";
		if (loggerFileType != null)
			lft = Long.toString(loggerFileType.getId());
		// The columns follow exportTitle, and the final replace turns every null that was written
		// into an empty field. For example, a null todatetimecolumnnumber leaves nothing between
		// its two neighbouring semicolons.
		return new String (
				id + s + Utils.trim(code) + s +
				dtc + s + Utils.trim(datetimeformat) + s +  Utils.trim(definition) + s +
				fromdatetimecolumnnumber + s + lft + s + notify + s +  objectidcolumnnumber +
				s +  Utils.trim(processorclasscode) + s +  qualifieridcolumnnumber + s +  Utils.trim(separator) + s +
				si + s + sitecodecolumnnumber + s + so + s +
				technicalwarningdays + s + todatetimecolumnnumber + s +
				timestampfrom + s + timestampto + s +
				Utils.trim(timeZone) + s + modified).replace("null", "");
	}
	@Override
	public String exportTitle() {
		// Header names are written in the same order as the values in exportRecord, and the two
		// must be kept in step.
		String s =";";
		return new String ("id" + s + "code" + s + "datatableclassid" + s + "datetimeformat" + s + "definition" + s +
				"fromdatetimecolumnnumber" + s + "loggerfiletypeid" + s + "notify" + s + "objectidcolumnnumber" + s + "processorclasscode" + s +
				"qualifieridcolumnnumber" + s + "separator"  + s +
				"siteid"  + s +  "sitecodecolumnnumber" + s + "sourceid"  + s +
				"technicalwarningdays" + s + "todatetimecolumnnumber" + s +
				"timestampfrom" + s +
				"timestampto" + s + "timeZone" + s +  "modified");
	}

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

	/**
	 * @return the code of the data table class (the name of the data table class), null when there is none
	 */
	public String getDatatableclassname() {
		return dataTableClass == null ? null : dataTableClass.getCode();
	}

	public String getProcessorclasscode() {
		return processorclasscode;
	}

	public void setProcessorclasscode(String processorclasscode) {
		this.processorclasscode = processorclasscode;
	}

	public Integer getFromdatetimecolumnnumber() {
		return fromdatetimecolumnnumber;
	}

	public void setFromdatetimecolumnnumber(Integer fromdatetimecolumnnumber) {
		this.fromdatetimecolumnnumber = fromdatetimecolumnnumber;
	}

	public Integer getTodatetimecolumnnumber() {
		return todatetimecolumnnumber;
	}

	public void setTodatetimecolumnnumber(Integer todatetimecolumnnumber) {
		this.todatetimecolumnnumber = todatetimecolumnnumber;
	}

	public Integer getSitecodecolumnnumber() {
		return sitecodecolumnnumber;
	}

	public void setSitecodecolumnnumber(Integer sitecodecolumnnumber) {
		this.sitecodecolumnnumber = sitecodecolumnnumber;
	}

	public Integer getObjectidcolumnnumber() {
		return objectidcolumnnumber;
	}

	public void setObjectidcolumnnumber(Integer objectidcolumnnumber) {
		this.objectidcolumnnumber = objectidcolumnnumber;
	}

	public Integer getQualifieridcolumnnumber() {
		return qualifieridcolumnnumber;
	}

	public void setQualifieridcolumnnumber(Integer qualifieridcolumnnumber) {
		this.qualifieridcolumnnumber = qualifieridcolumnnumber;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getDatetimeformat() {
		return datetimeformat;
	}

	public void setDatetimeformat(String datetimeformat) {
		this.datetimeformat = datetimeformat;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}
}
