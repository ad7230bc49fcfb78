/*
 * An audited Hibernate entity for a keyword hierarchy: a unique text code tied to a required
 * thesaurus, plus a modification time. getPersistedRecord uses the code as the natural key,
 * querying in its own transaction for an already stored row with the same code. createId takes a
 * sequencer id only when none is set. sendClassData and receiveClassData transfer the thesaurus
 * first, then id, code and modified, and both sides must keep that order. exportRecord writes the
 * values in the column order of exportTitle.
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

@Entity
@Audited
@Table(name = "keywordhierarchies", catalog = "cv")
public class KeywordHierarchy implements ITable {

	private static final long serialVersionUID = -5643589947375845112L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * Unique, and matched by getPersistedRecord to find an existing row.
	 */
	@Column(columnDefinition = "text", unique = true)
	protected String code;

	@Cascade(value = { CascadeType.MERGE })
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "thesaurusid", nullable = false)
	protected Thesaurus thesaurus = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public KeywordHierarchy() {
	}

	/**
	 * Add a new entity
	 */
	public KeywordHierarchy(Long id, String code, Thesaurus thesaurus, Date modified) {
		this.id = id;
		this.code = code;
		this.thesaurus = thesaurus;
		this.modified = modified;
	}

	/**
	 * Clone another keyword hierarchy
	 * 
	 * @param toCopy
	 */
	public KeywordHierarchy(KeywordHierarchy toCopy) {
		// The id is not copied. createId assigns a new one later.
		this.copy(toCopy);
	}

	@Override
	public Long createId(Session session) {
		// Setup the ID of the structure
		if (getId() == null || getId() == 0L) {
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}

	@Override
	public void copy(Object object) {
		KeywordHierarchy ref = (KeywordHierarchy) object;
		this.code = ref.getCode();
		this.thesaurus = ref.getThesaurus();
		this.modified = ref.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable structure) {
		// The entity name in the HQL comes from the runtime class of structure, so a subclass
		// queries its own entity.
		String tableClass = structure.getClass().getSimpleName();
		KeywordHierarchy keywords = (KeywordHierarchy) structure;
		String hql = "FROM " + tableClass + " WHERE code=:code";

		List<ITable> matchingRecords = null;
		// Opens a transaction on the caller's session for the lookup alone.
		Transaction transaction = session.beginTransaction();
		try {

			// The code is bound as a named parameter, not concatenated into the query.
			matchingRecords = session.createQuery(hql).setParameter("code", keywords.getCode()).list();
			transaction.commit();

			// No match yields null. The finally block still runs on this return.
			if ((matchingRecords == null) || (matchingRecords.size() == 0))
				return null;

		} catch (Exception exc) {
			// Rolls back, then rethrows the original exception to the caller.
			transaction.rollback();
			throw exc;
		} finally {
			// After a commit or rollback the transaction is no longer active, so this commit runs
			// only if neither happened.
			if (transaction.isActive()) {
				transaction.commit();
			}
		}
		// If several rows matched, only the first is returned.
		return matchingRecords.get(0);
	}

	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();

		// Only node 0 or below sends. Nodes above zero return without sending.
		if (MpiUtils.getNode() > 0)
			return;
		try {
			// nested fields first
			if (thesaurus == null)
				(new Thesaurus()).sendClassData();
			else
				thesaurus.sendClassData();

			// These fields follow the thesaurus in this order, which receiveClassData reads back
			// identically.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendDate(modified);
			logger.debug("Keywords sent to slave nodes.");

		} catch (Exception e) {
			logger.error("Problems sending keywords from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// nested fields
			thesaurus = new Thesaurus();
			// The thesaurus is always rebuilt as a new instance before the own fields are read.
			thesaurus.receiveClassData();

			// other fields
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();

		} catch (Exception e) {
			logger.error("Problems receiving keywords into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
		return this;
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

	@Override
	public String toString() {
		return "KeywordHierarchy [id=" + id + ", code=" + code + ", thesaurus=" + thesaurus + ", modified=" + modified + "]";
	}

	@Override
	public String exportRecord() {
		String delimiter = ";";
		// thesaurus must be non-null. Null id or modified become empty fields after
		// replace("null", "").
		String str = new String(this.id + delimiter + Utils.trim(this.code) + delimiter + this.thesaurus.getId() + delimiter
				+ this.modified).replace("null", "");
		return str;
	}

	@Override
	public String exportTitle() {
		String delimiter = ";";
		String str = new String("id" + delimiter + "code" + delimiter + "thesaurusid" + delimiter + "modified");
		return str;
	}

	public Thesaurus getThesaurus() {
		return thesaurus;
	}

	public void setThesaurus(Thesaurus thesaurus) {
		this.thesaurus = thesaurus;
	}

	public Date getModified() {
		return this.modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
