/*
 * Hibernate-mapped, Envers-audited record of the cv keyworddefinitions table, unique on code and
 * tied to a required Thesaurus through the thesaurusid column. getPersistedRecord finds an
 * existing row by code, copy transfers values without the id, and createId draws a new id only
 * when none is set. In the MPI exchange the thesaurus always travels first, ahead of the keyword's
 * own fields, which keeps sendClassData on node 0 and receiveClassData on the other nodes in step.
 * exportRecord writes only the thesaurus id, not the whole thesaurus.
 */
package org.tordefen.ibg.odm.tables.cv;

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
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

/**
 * The entity class KeywordDefinition reflects the table 'keyworddefinitions' in the database
 * 
 * 
 */
@Entity
@Audited
@Table(name = "keyworddefinitions", catalog = "cv")
public class KeywordDefinition implements ITable {

	private static final long serialVersionUID = -927031505601801553L;
	
	@Id
	@Column(name = "objectid")
	protected java.lang.Long id;

	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected java.lang.String code;

	@Column(columnDefinition = "text")
	protected java.lang.String definition;

	/**
	 * Has no annotation, so JPA maps it by default to a column named after the field.
	 */
	protected java.lang.String scopenote;
	
	/**
	 * Loaded lazily and merged along with this record; the join column is non-null, so a thesaurus
	 * must be set before the record is saved.
	 */
	@ManyToOne(fetch = FetchType.LAZY )
	@Cascade({CascadeType.MERGE})
	@JoinColumn(name = "thesaurusid", nullable = false)
	protected Thesaurus thesaurus = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public KeywordDefinition() { 
	}
	
	public KeywordDefinition(KeywordDefinition o) {
		this.copy(o);
	}
	
	@Override
	public void copy(Object o) {
		// Shares the thesaurus reference rather than copying it, so both records then point at the
		// same Thesaurus object; id is not copied.
		KeywordDefinition other = (KeywordDefinition)o;
		this.scopenote = other.getScopenote();
		this.code = other.getCode();
		this.definition = other.getDefinition();
		this.thesaurus = other.getThesaurus();
		this.modified = other.getModified();
	}

	/**
	 * Returns the first stored row whose code equals that of o, or null when none matches, using
	 * o's runtime simple class name as the HQL entity. It reads inside its own transaction, and on
	 * failure rolls back and rethrows.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		KeywordDefinition s = (KeywordDefinition) o;
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
			if (list == null)
				return null;
			else if (list.size() == 0)
				return null;
			else
				return list.get(0);

		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			// Commits only a transaction that neither the commit nor the rollback above has
			// already ended.
			if (tx.isActive()) tx.commit();
		}
	}

	public KeywordDefinition(java.lang.Long id, java.lang.String code, java.lang.String definition, java.lang.String scopenote, Thesaurus thesaurus, Date modified) {
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.scopenote = scopenote;
		this.thesaurus = thesaurus;
		this.modified = modified;
	}
	
	/**
	 * A null or 0 id draws the next value from ODMTableSequencer; any other id is returned
	 * unchanged.
	 */
	public java.lang.Long createId(Session session) {
		if (this.getId() == null || this.getId() == 0) {
			ODMTableSequencer sequencer = new ODMTableSequencer();
			this.setId(sequencer.getNextId(session));
		}
		return this.getId();
	}

	/**
	 * Any node other than 0 returns at once. A null thesaurus is replaced by a new empty Thesaurus
	 * for sending, because the receiver always reads a thesaurus block first, and leaving it out
	 * would shift every later read. The keyword fields then follow as id, code, definition,
	 * scopenote, modified.
	 */
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		if (MpiUtils.getNode() > 0) return;
		try {
			if (thesaurus == null) {
				new Thesaurus().sendClassData();
			} else {
				thesaurus.sendClassData();
			}
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(definition);
			MpiUtils.sendString(scopenote);
			MpiUtils.sendDate(modified);
			logger.debug("Keywords sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending keywords from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}	

	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// Always builds a fresh Thesaurus, so a received record never keeps its earlier
			// thesaurus, and an empty thesaurus sent in place of a null one arrives here as a
			// non-null object.
			thesaurus = new Thesaurus();
			thesaurus.receiveClassData();
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			scopenote = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error("Problems receiving keywords into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
		return this;
	}

	public java.lang.Long getId() {
		return this.id;
	}

	public void setId(java.lang.Long id) {
		this.id = id;
	}

	public java.lang.String getCode() {
		return this.code;
	}

	public void setCode(java.lang.String code) {
		this.code = code;
	}

	public java.lang.String getDefinition() {
		return this.definition;
	}

	public void setDefinition(java.lang.String definition) {
		this.definition = definition;
	}

	public java.lang.String getScopenote() {
		return scopenote;
	}

	public void setScopenote(java.lang.String scopenote) {
		this.scopenote = scopenote;
	}

	/**
	 * Includes the thesaurus's own toString; for a lazy proxy this needs an open session, or
	 * Hibernate raises a lazy-initialisation error.
	 */
	@Override
	public String toString() {
		return "KeywordDefinition [id=" + id + ", code=" + code + ", definition=" + definition + ", scopenote=" + scopenote + 
				", thesaurus=" + thesaurus + ", modified=" + modified + "]";
	}

	public String exportRecord() {
		String s = ";";
		// Requires a non-null thesaurus, since its id is read directly. Every text null in the row
		// is then replaced with a space, where the other cv records delete it instead.
		return new String(id + s + Utils.trim(code) + s + Utils.trim(definition) + s + Utils.trim(scopenote) + s + thesaurus.getId() + s + modified).replace("null", " ");
	}

	public String exportTitle() {
		String s = ";";
		return new String("id" + s + "code" + s + "definition" + s + "scopenote" + s + "thesaurusid" + s + "modified").replace("null", "");
	}

	public Thesaurus getThesaurus() {
		return thesaurus;
	}

	public void setThesaurus(Thesaurus thesaurus) {
		this.thesaurus = thesaurus;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}


	
}
