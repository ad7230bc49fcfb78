/*
 * Hibernate-mapped, Envers-audited record of the cv intendedapplications table, keyed by objectid
 * and unique on code. getPersistedRecord finds an existing row by code, copy transfers values
 * without the id, and createId draws an id from ODMTableSequencer only when none is set. Node 0
 * sends the five fields through MpiUtils, and the other nodes read them back in the same order.
 * exportTitle and exportRecord produce a matching semicolon-separated header and row.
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
 * The entity class IntendedApplication reflects the table 'intendedapplications' in the database
 * 
 */
@Entity
@Audited
@Table(name = "intendedapplications", catalog = "cv")
public class IntendedApplication implements ITable {

	private static final long serialVersionUID = 4140233941002434015L;

	@Id
	@Column(name = "objectid")
	protected java.lang.Long id;

	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected java.lang.String code;

	@Column()
	protected java.lang.String link;

	@Column(columnDefinition = "text")
	protected java.lang.String definition;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public IntendedApplication(java.lang.Long id, java.lang.String code, java.lang.String link, java.lang.String definition, Date modified) {
		this.id = id;
		this.code = code;
		this.link = link;
		this.definition = definition;
		this.modified = modified;
	}

	public IntendedApplication() {

	}

	public IntendedApplication(IntendedApplication o) {
		this.copy(o);
	}

	/**
	 * Copies code, link, definition and modified but never id; o must be an IntendedApplication or
	 * the cast throws ClassCastException.
	 */
	public void copy(Object o) {
		IntendedApplication other = (IntendedApplication)o;
		this.code = other.getCode();
		this.link = other.getLink();
		this.definition = other.getDefinition();
		this.modified = other.getModified();
	}

	/**
	 * Matches on code alone, which the unique constraint on code limits to at most one row, and
	 * returns that row or null. The query uses o's runtime simple class name as the HQL entity. It
	 * runs in its own transaction on the session, and on failure the transaction is rolled back
	 * and the exception is rethrown.
	 */
	@SuppressWarnings("unchecked")
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		IntendedApplication s = (IntendedApplication) o;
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
	 * A record built by the default constructor has a null id and receives the sequencer's next
	 * value; a second call returns that same value without drawing again.
	 */
	public java.lang.Long createId(Session session) {
		if (this.getId() == null || this.getId() == 0) {
			ODMTableSequencer sequencer = new ODMTableSequencer();
			this.setId(sequencer.getNextId(session));
		}
		return this.getId();
	}

	/**
	 * Any node other than 0 returns without sending. The order id, code, link, definition,
	 * modified must mirror the reads in receiveClassData exactly.
	 */
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		if (MpiUtils.getNode() > 0) return;
		try {
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(link);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			logger.debug("Intended applications sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending Intended applications from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}	

	/**
	 * Replaces all five fields from the stream in the order sendClassData writes them, and returns
	 * this record.
	 */
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			link = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error("Problems receiving intended applications into node " + MpiUtils.getNode() + "\n" + e);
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

	public java.lang.String getDefinition() {
		return definition;
	}

	public void setDefinition(java.lang.String definition) {
		this.definition = definition;
	}

	@Override
	public String toString() {
		return "IntendedApplication [id=" + id + ", code=" + code + ", link=" + link + ", definition=" + definition + ", modified=" + modified + "]";
	}

	/**
	 * Column order is id, code, definition, link, modified, which differs from the field and
	 * constructor order; exportTitle lists the same order. Every text null is then removed, so a
	 * null modified date leaves a trailing semicolon.
	 */
	public String exportRecord() {
		String s = ";";
		return new String(id + s + Utils.trim(code) + s + Utils.trim(definition) + s + Utils.trim(link) + s + modified).replace("null", "");
	}

	/**
	 * Header columns must stay in the same order as exportRecord.
	 */
	public String exportTitle() {
		String s = ";";
		return new String("id" + s + "code" + s + "definition" + s + "link" + s + "modified");
	}

	public java.lang.String getLink() {
		return link;
	}

	public void setLink(java.lang.String link) {
		this.link = link;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}


}
