/*
 * Hibernate-mapped, Envers-audited record of the cv keywordgroupthemedefinitions table: a unique
 * code, a required theme group name and a required Thesaurus reached through thesaurusid.
 * getPersistedRecord, copy and createId follow the same pattern as KeywordDefinition: lookup by
 * code, copy without the id, and assign an id only if none is set. The MPI exchange sends the
 * thesaurus first and then only id, code and modified, so themegroup never travels between nodes.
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
 * The entity class KeywordGroupThemeDefinition reflects the table 'keywordgroupthemedefinitions' in the database
 * 
 */
@Entity
@Audited
@Table(name = "keywordgroupthemedefinitions", catalog = "cv")
public class KeywordGroupThemeDefinition implements ITable {


	private static final long serialVersionUID = -8563248229383350478L;
	
	@Id
	@Column(name = "objectid")
	protected Long id; 

	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	/**
	 * Not unique, so many codes can share one theme group, but every row must have one.
	 */
	@Column(unique = false, nullable = false)
	protected String themegroup;
	
	/**
	 * Loaded lazily and merged along with this record; the non-null join column means a thesaurus
	 * must be set before saving.
	 */
	@ManyToOne(fetch = FetchType.LAZY )
	@Cascade({CascadeType.MERGE})
	@JoinColumn(name = "thesaurusid", nullable = false)
	protected Thesaurus thesaurus = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;
	
	/**
	 * Default constructor
	 */
	public KeywordGroupThemeDefinition() {

	}

	public KeywordGroupThemeDefinition(Long id, String code, String themegroup, Thesaurus thesaurus, Date modified) {
		this.id = id;
		this.code = code;
		this.themegroup = themegroup;
		this.thesaurus = thesaurus;
		this.modified = modified;
	}	
	
	public KeywordGroupThemeDefinition(KeywordGroupThemeDefinition o) {
		this.copy(o);
	}
	
	/**
	 * Copies all fields except id; the thesaurus is shared by reference, not duplicated.
	 */
	public void copy(Object o) {
		KeywordGroupThemeDefinition other = (KeywordGroupThemeDefinition)o;
		this.code = other.getCode();
		this.themegroup = other.getThemegroup();
		this.thesaurus = other.getThesaurus();
		this.modified = other.getModified();
	}
	
	/**
	 * Returns the first stored row whose code equals that of o, or null when none matches, using
	 * o's runtime simple class name as the HQL entity. It reads inside its own transaction on the
	 * session, and on failure rolls back and rethrows.
	 */
	@SuppressWarnings("unchecked")
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		KeywordGroupThemeDefinition s = (KeywordGroupThemeDefinition) o;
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

	/**
	 * For example, a new record with a null id receives the sequencer's next value, while a record
	 * already holding an id keeps it.
	 */
	public java.lang.Long createId(Session session) {
		if (this.getId() == null || this.getId() == 0) {
			ODMTableSequencer sequencer = new ODMTableSequencer();
			this.setId(sequencer.getNextId(session));
		}
		return this.getId();
	}

	/**
	 * Any node other than 0 returns without sending. A null thesaurus is sent as an empty
	 * Thesaurus, so the receiver, which always reads one first, stays aligned. Only id, code and
	 * modified follow, and receiveClassData reads exactly these, in this order.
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
			MpiUtils.sendDate(modified);
			logger.debug("Keywords sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending keywords from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}	

	/**
	 * Builds a fresh Thesaurus for the incoming thesaurus block. Because themegroup is not part of
	 * the stream, whatever value this object already held is kept.
	 */
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			thesaurus = new Thesaurus();
			thesaurus.receiveClassData();
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error("Problems receiving keywords into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
		return this;
	}

	public java.lang.Long getId() {
		return id;
	}

	public void setId(java.lang.Long id) {
		this.id = id;
	}

	public java.lang.String getCode() {
		return code;
	}

	public void setCode(java.lang.String code) {
		this.code = code;
	}

	public Thesaurus getThesaurus() {
		return thesaurus;
	}

	public void setThesaurus(Thesaurus thesaurus) {
		this.thesaurus = thesaurus;
	}

	@Override
	public String toString() {
		return "KeywordGroupThemeDefinition [id=" + id + ", code=" + code + ", themegroup=" + themegroup + 
				", thesaurus=" + thesaurus + ", modified=" + modified + "]";
	}

	/**
	 * Writes id;code;themegroup;thesaurusid;modified and needs a non-null thesaurus. Every text
	 * null is then removed, so a null modified date ends the row with a bare semicolon.
	 */
	public String exportRecord() {
		String s = ";";
		return new String(id + s + Utils.trim(code) + s + Utils.trim(themegroup) + s + thesaurus.getId() + s + modified).replace("null", "");
	}

	/**
	 * Header columns in the same order as exportRecord.
	 */
	public String exportTitle() {
		String s = ";";
		return new String("id" + s + "code" + s + "themegroup" + s + "thesarusid" + s + "modified");
	}


	public java.lang.String getThemegroup() {
		return themegroup;
	}

	public void setThemegroup(java.lang.String themegroup) {
		this.themegroup = themegroup;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}


}
