/*
 * Persists and transfers one logger file type record, which holds a code, a class code, a
 * definition text, five column numbers, a separator, a date-time format and a modified timestamp.
 * Hibernate maps it to the importandpublish.loggerfiletypes table with Envers auditing.
 * getPersistedRecord finds an existing row by code alone, and createId draws a new id from
 * ODMTableSequencer when none is set. sendClassData on node 0 and receiveClassData on the other
 * nodes move the same twelve values over MPI, so both methods must keep the same order.
 * exportRecord and exportTitle produce matching semicolon-separated lines.
 */
package org.tordefen.ibg.odm.tables.loggers;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "importandpublish.loggerfiletypes")
public class LoggerFileType implements ITable {

	private static final long serialVersionUID = 832363584824709825L;
	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * Business key: unique and required, and the only value getPersistedRecord uses to find an
	 * existing row.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	/**
	 * Required, copied, sent and exported, but not part of the lookup key.
	 */
	@Column(length = 250, nullable = false)
	protected String classcode;

	/**
	 * The five column-number fields are nullable Integers; a null exports as an empty field
	 * because exportRecord removes the text null from its line.
	 */
	protected Integer fromdatetimecolumnnumber;

	protected Integer todatetimecolumnnumber;

	protected Integer sitecodecolumnnumber;

	protected Integer objectidcolumnnumber;
	
	protected Integer qualifieridcolumnnumber;
	
	/**
	 * Exported as $$ when it is a semicolon, because the semicolon is the export delimiter.
	 */
	protected String separator;

	protected String datetimeformat;

	@Column(columnDefinition = "text")
	protected String definition;
	
	/**
	 * Stored as a timestamp with time zone and may be null.
	 */
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	/**
	 * Assigns each argument unchanged, id included; nothing here checks that the required code and
	 * classcode are set.
	 */
	public LoggerFileType(Long id, String classcode, String code,
			String datetimeformat, String definition,
			Integer fromdatetimecolumnnumber, Integer objectidcolumnnumber, Integer qualifieridcolumnnumber, String separator,
			Integer sitecodecolumnnumber, Integer todatetimecolumnnumber,
			Date modified) {
		this.id = id;
		this.code = code;
		this.classcode = classcode;
		this.fromdatetimecolumnnumber = fromdatetimecolumnnumber;
		this.todatetimecolumnnumber = todatetimecolumnnumber;
		this.sitecodecolumnnumber = sitecodecolumnnumber;
		this.objectidcolumnnumber = objectidcolumnnumber;
		this.qualifieridcolumnnumber = qualifieridcolumnnumber;
		this.separator = separator;
		this.datetimeformat = datetimeformat;
		this.definition = definition;
		this.modified = modified;
	}

	/**
	 * No-argument constructor, which JPA needs to instantiate the entity.
	 */
	public LoggerFileType() {
	}

	/**
	 * Copies every mapped value except id, so the new object has a null id until setId or createId
	 * assigns one.
	 */
	public LoggerFileType(final LoggerFileType other) {
		copy(other);
	}

	/**
	 * The cast has no type check, so any other class throws ClassCastException. References are
	 * copied as they are, so both objects share the same Date for modified, and this.id is left
	 * untouched.
	 */
	@Override
	public void copy(final Object other) {
		final LoggerFileType source = (LoggerFileType) other;
		this.code = source.getCode();
		this.classcode = source.getClasscode();
		this.definition = source.getDefinition();
		this.fromdatetimecolumnnumber = source.getFromdatetimecolumnnumber();
		this.todatetimecolumnnumber = source.getTodatetimecolumnnumber();
		this.sitecodecolumnnumber = source.getSitecodecolumnnumber();
		this.objectidcolumnnumber = source.getObjectidcolumnnumber();
		this.qualifieridcolumnnumber = source.getQualifieridcolumnnumber();
		this.separator = source.getSeparator();
		this.datetimeformat = source.getDatetimeformat();
		this.modified = source.getModified();
	}

	/**
	 * Looks up the stored row with the same code as o, ignoring o's id and every other field, and
	 * returns the first match or null. The entity name in the query comes from o's runtime class.
	 */
	@Override
	public ITable getPersistedRecord(final Session session, final ITable o) {

		// unique key is code
		final String tableClass = o.getClass().getSimpleName();
		final LoggerFileType s = (LoggerFileType) o;
		final String hql = new StringBuilder("FROM ").append(tableClass)
				.append(" WHERE code=:code")
				.toString();
		List<ITable> list = null;
		// The query runs in a transaction begun on the given session. A failure rolls it back and
		// rethrows, and the finally block commits it if it is still active.
		final Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
			// An empty result gives null.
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

	/**
	 * Assigns a new id only when id is null or 0, so a second call keeps the first id; it returns
	 * the id either way.
	 */
	@Override
	public Long createId(final Session session) {
		if (this.getId() == null || this.getId().longValue() == 0)
			this.setId(new ODMTableSequencer().getNextId(session));
		return getId();
	}

	/**
	 * Only node 0 sends; on every other node the call returns at once. The order id, code,
	 * classcode, definition, five column numbers, separator, datetimeformat, modified must match
	 * receiveClassData, which reads the values back by position in exactly that order.
	 */
	@Override
	public void sendClassData() throws Exception {
		final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		// only the master node sends
		if (MpiUtils.getNode() > 0)
			return;

		try {
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.classcode);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendInteger(this.fromdatetimecolumnnumber);
			MpiUtils.sendInteger(this.todatetimecolumnnumber);
			MpiUtils.sendInteger(this.sitecodecolumnnumber);
			MpiUtils.sendInteger(this.objectidcolumnnumber);
			MpiUtils.sendInteger(this.qualifieridcolumnnumber);
			MpiUtils.sendString(this.separator);
			MpiUtils.sendString(this.datetimeformat);
			MpiUtils.sendDate(this.modified);

			logger.debug("Logger file type data sent to slave nodes.");

		} catch (Exception e) {
			logger.error(new StringBuilder(
					"Problems sending logger file type data from node ")
					.append(MpiUtils.getNode()).append(" to slave nodes")
					.toString());
			throw e;
		}
	}

	/**
	 * Has no node check. It overwrites every field, id included, with values read in the order
	 * sendClassData writes them, and returns this.
	 */
	@Override
	public Object receiveClassData() throws Exception {
		final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		try {
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.classcode = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.fromdatetimecolumnnumber = MpiUtils.receiveInteger();
			this.todatetimecolumnnumber = MpiUtils.receiveInteger();
			this.sitecodecolumnnumber = MpiUtils.receiveInteger();
			this.objectidcolumnnumber = MpiUtils.receiveInteger();
			this.qualifieridcolumnnumber = MpiUtils.receiveInteger();
			this.separator = MpiUtils.receiveString();
			this.datetimeformat = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
			return this;

		} catch (Exception e) {
			logger.error(new StringBuilder(
					"Problems receiving logger file type data into node ")
					.append(MpiUtils.getNode()).append("\n").append(e)
					.toString());
			throw e;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("LoggerFileType [id=").append(id)
				.append(", code=").append(code).append(", classcode=")
				.append(classcode).append(", fromdatetimecolumnnumber=")
				.append(fromdatetimecolumnnumber)
				.append(", todatetimecolumnnumber=")
				.append(todatetimecolumnnumber)
				.append(", sitecodecolumnnumber=").append(sitecodecolumnnumber)
				.append(", separator=").append(separator)
				.append(", datetimeformat=").append(datetimeformat)
				.append(", definition=").append(definition).append(", modified=")
				.append(modified).append("]").toString();
	}

	/**
	 * Builds one semicolon-separated line in exportTitle's column order, then removes every
	 * occurrence of the text null, so null fields become empty. For example, a separator of ; is
	 * written as $$, while a separator of , is written unchanged. Writing a raw ; would add an
	 * extra field and shift every later column.
	 */
	@Override
	public String exportRecord() {
		String s = ";";
		String sep = this.separator;
		// matches takes a regular expression, but ; has no special meaning in one, so only a
		// separator that is exactly one semicolon is replaced.
		if (this.separator!=null && this.separator.matches(s))
			sep = "$$";// protect CSV
		return new String(this.id + s + this.classcode + s
				+ Utils.trim(this.code) + s + Utils.trim(this.datetimeformat)
				+ s + Utils.trim(this.definition) + s
				+ this.fromdatetimecolumnnumber + s + this.objectidcolumnnumber + s + this.qualifieridcolumnnumber + s + sep
				+ s + this.sitecodecolumnnumber + s + this.todatetimecolumnnumber
				+ s + this.modified).replace("null", "");
	}

	/**
	 * Header line of twelve names, in the same order exportRecord writes its values.
	 */
	@Override
	public String exportTitle() {
		String s = ";";
		return new String(new StringBuilder("id").append(s).append("classcode")
				.append(s).append("code").append(s).append("datetimeformat")
				.append(s).append("definition").append(s)
				.append("fromdatetimecolumnnumber").append(s)
				.append("objectidcolumnnumber").append(s).append("qualifieridcolumnnumber").append(s)
				.append("separator").append(s).append("sitecodecolumnnumber")
				.append(s).append("todatetimecolumnnumber").append(s)
				.append("modified").toString());
	}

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

	public String getClasscode() {
		return classcode;
	}

	public void setClasscode(String classcode) {
		this.classcode = classcode;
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

}
