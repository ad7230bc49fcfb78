/*
 * Maps one row of the cv topic category table, identified by a unique code and keyed by a numeric
 * id. getPersistedRecord finds the stored row with the same code, and createId takes an id from
 * the shared sequencer only while none is set. sendClassData and receiveClassData move the four
 * fields between MPI nodes: node 0 sends them and the other nodes read them back in the same
 * order. exportTitle and exportRecord give a semicolon-separated header and row whose columns line
 * up.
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
 * Envers auditing keeps a revision history of each change to this entity beside the mapped table.
 */
@Entity
@Audited
@Table(name = "topiccategories", catalog = "cv")
public class TopicCategory implements ITable {

	private static final long serialVersionUID = 7818896265526186870L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * The code is the natural key used to find an existing row, and the database rejects
	 * duplicates and nulls.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	@Column(columnDefinition = "text")
	protected String definition;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public TopicCategory(Long id, String code, String definition, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	public TopicCategory() {
		super();
	}

	public TopicCategory(TopicCategory o) {
		super();
		this.copy(o);
	}

	/**
	 * Copies every field except the id, so the target keeps its own identity. A source of any
	 * other class fails the cast with a ClassCastException.
	 */
	@Override
	public void copy(Object o) {
		TopicCategory source = (TopicCategory) o;
		this.code = source.getCode();
		this.definition = source.getDefinition();
		this.modified = source.getModified();
	}

	/**
	 * The entity name in the query comes from the runtime class of o, not of this object. Only the
	 * first match is returned, or null when none is found. A query failure rolls the transaction
	 * back and rethrows the exception.
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		TopicCategory record = (TopicCategory) o;
		String hql = new StringBuilder("FROM ").append(tableClass)
				.append(" WHERE code=:code")
				.toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).setParameter("code", record.getCode()).list();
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
		return list.get(0);
	}

	/**
	 * A null or zero id counts as unset: an id of 0 is replaced by the next sequence value, while
	 * an id of 12 is returned unchanged.
	 */
	@Override
	public Long createId(Session session) {
		if (this.getId() == null || this.getId() == 0){
			this.setId(new ODMTableSequencer().getNextId(session));
		}
		return this.getId();
	}

	/**
	 * Only node 0 sends. The send order must match the read order in receiveClassData, or values
	 * land in the wrong fields.
	 */
	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		if (MpiUtils.getNode() > 0) {
			return;
		}
		try {
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendDate(this.modified);
			logger.debug("Spatial themes sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending spatial themes from node "
					+ MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error("Problems receiving topic categories into node "
					+ MpiUtils.getNode() + "\n" + e);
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

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	@Override
	public String toString() {
		return new StringBuilder("TopicCategory [id=").append(id)
				.append(", code=").append(code).append(", definition=")
				.append(definition).append(", modified=").append(modified)
				.append("]").toString();
	}

	/**
	 * A null id or modified date prints as null under string concatenation, and replace then
	 * removes every occurrence of that text, so the field comes out empty.
	 */
	@Override
	public String exportRecord() {
		String seperator = ";";
		return new String(this.id + seperator + Utils.trim(this.code)
				+ seperator + Utils.trim(this.definition) + seperator
				+ this.modified).replace("null", "");
	}

	@Override
	public String exportTitle() {
		String seperator = ";";
		return new String("id" + seperator + "code" + seperator + "definition"
				+ seperator + "modified");
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
