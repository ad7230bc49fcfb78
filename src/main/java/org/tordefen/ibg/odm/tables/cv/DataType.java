/*
 * Hibernate-mapped, Envers-audited record of the cv datatypes table, keyed by objectid and unique
 * on both code and abbreviation. getPersistedRecord finds an existing row with the same code and
 * abbreviation, copy moves field values onto another record without its id, and createId draws an
 * id from ODMTableSequencer only when none is set. sendClassData on node 0 and receiveClassData on
 * the other nodes pass the same five fields in the same order through MpiUtils. exportTitle and
 * exportRecord give a matching semicolon-separated header and row.
 */
package org.tordefen.ibg.odm.tables.cv;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

/**
 * The entity class DataType reflects the table 'datatypes' in the database
 * 
 */
@Entity
@Audited
@Table(name = "datatypes", catalog = "cv")
public class DataType implements ITable {

	private static final long serialVersionUID = -6057777592533661752L;

	@Id
	@Column(name = "objectid")
	protected java.lang.Long id;

	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected java.lang.String code;

	@Column(unique = true, nullable = false, length = 50)
	protected java.lang.String abbreviation;

	@Column(columnDefinition = "text")
	protected java.lang.String definition;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public DataType(long id, java.lang.String abbreviation, java.lang.String code, java.lang.String definition, Date modified) {
		this.id = id;
		this.code = code;
		this.abbreviation = abbreviation;
		this.definition = definition;
		this.modified = modified;
	}

	public DataType() {

	}

	public DataType(DataType o) {
		this.copy(o);
	}

	/**
	 * Copies every field except id, so the target keeps its own identity; o must be a DataType or
	 * the cast throws ClassCastException.
	 */
	public void copy(Object o) {
		DataType other = (DataType)o;
		this.abbreviation = other.getAbbreviation();
		this.code = other.getCode();
		this.definition = other.getDefinition();
		this.modified = other.getModified();
	}

	/**
	 * Looks up the stored row whose code and abbreviation both equal those of o, using o's runtime
	 * simple class name as the HQL entity, and returns the first match or null when there is none.
	 * The read runs in its own transaction begun on the given session and is committed before
	 * returning.
	 */
	@SuppressWarnings("unchecked")
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		DataType s = (DataType) o;
		String hql = new StringBuilder("FROM ").append(tableClass)
				.append(" WHERE code=:code AND abbreviation=:abbreviation").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).setParameter("code", s.getCode())
					.setParameter("abbreviation", s.getAbbreviation()).list();
			tx.commit();
			if (list == null)
				return null;
			else if (list.size() == 0)
				return null;
			else
				return list.get(0);

		} catch (Exception e) {
			// On a query failure the transaction is rolled back and the exception passes on to the
			// caller.
			tx.rollback();
			throw e;
		} finally {
			// Commits only a transaction that neither the commit nor the rollback above has
			// already ended.
			if (tx.isActive()) tx.commit();
		}
	}

	/**
	 * Assigns an id only when none is set: a null or 0 id draws the next value from
	 * ODMTableSequencer, while an id of 42, for example, is returned unchanged.
	 */
	public java.lang.Long createId(Session session) {
		if (this.getId() == null || this.getId() == 0) {
			ODMTableSequencer sequencer = new ODMTableSequencer();
			this.setId(sequencer.getNextId(session));
		}
		return this.getId();
	}

	/**
	 * Only node 0 sends; any other node returns without sending anything. The send order id, code,
	 * abbreviation, definition, modified must stay identical to the read order in
	 * receiveClassData, or every later field is read into the wrong member.
	 */
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		if (MpiUtils.getNode() > 0) return;
		try {
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(abbreviation);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			logger.debug("Data type data sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending data type data from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}	

	/**
	 * Overwrites all five fields from the incoming stream in the order sendClassData writes them,
	 * and returns this same record.
	 */
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			abbreviation = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error("Problems receiving data type data into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
		return this;
	}

	public java.lang.Long getId() {
		return id;
	}

	/**
	 * Primitive overload; the Long overload further down also accepts null.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public java.lang.String getCode() {
		return code;
	}

	public void setCode(java.lang.String code) {
		this.code = code;
	}

	public java.lang.String getDefinition() {
		return definition;
	}

	public void setDefinition(java.lang.String definition) {
		this.definition = definition;
	}

	@Override
	public String toString() {
		return "DataType [id=" + id + ", code=" + code + ", abbreviation=" + abbreviation + ", definition=" + definition + ", modified=" + modified + "]";
	}

	public java.lang.String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(java.lang.String abbreviation) {
		this.abbreviation = abbreviation;
	}

	/**
	 * Builds id;abbreviation;code;definition;modified and then deletes every occurrence of the
	 * text null anywhere in the row, so a null modified date leaves the row ending in a bare
	 * semicolon.
	 */
	public String exportRecord() {
		String s = ";";
		return new String(id + s + Utils.trim(abbreviation) + s + Utils.trim(code) + s + Utils.trim(definition) + s + modified).replace("null", "");
	}

	/**
	 * Column order must stay in step with exportRecord.
	 */
	public String exportTitle() {
		String s = ";";
		return new String("id" + s + "abbreviation" + s + "code" + s + "definition" + s + "modified");
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public void setId(java.lang.Long id) {
		this.id = id;
	}


}
