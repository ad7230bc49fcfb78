/*
 * Persisted, audited record of a function with an id, a unique code, a free-text definition and a
 * modification time, kept through the shared ITable contract. A record is matched against the
 * database by its code in getPersistedRecord, and gets a sequence id from createId only when it
 * has none. It travels between MPI nodes through a paired send and receive that must handle the
 * fields in the same order. It is exported as a semicolon-separated line whose columns follow
 * exportTitle.
 */
package org.tordefen.ibg.odm.tables.importing;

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

@Audited
@Entity
@Table(name = "importandpublish.functions")
public class Function implements ITable {

	/**
	 * Default generated serial version id
	 */
	private static final long serialVersionUID = 317579875729909932L;

	/**
	 * Mandatory data
	 */
	@Id
	@Column(name = "objectid")
	protected Long id;
	/**
	 * The code is the natural key of a function: getPersistedRecord finds the stored row by this
	 * value alone.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	/**
	 * Non mandatory data
	 */
	@Column(columnDefinition = "text")
	protected String definition;

	/**
	 * Monitoring information
	 */
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	/**
	 * Constructors
	 */
	public Function(Long id, String code, String definition, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	public Function() {
		super();
	}

	public Function(Function o) {
		copy(o);
	}

	/**
	 * Copies data from another data table to this
	 */
	@Override
	public void copy(Object o) {
		// Copies every field except id, so an object built through Function(Function) starts with
		// a null id and gets one later from createId.
		Function t = (Function) o;

		code = t.getCode();
		definition = t.getDefinition();
		modified = t.getModified();
	}

	/**
	 * Gets a persisted record from another record
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		// The entity name is taken from the runtime class of o, so the HQL queries whatever mapped
		// class was passed in.
		String sclass = o.getClass().getSimpleName();
		Function t = (Function) o;

		String hql = new StringBuilder("FROM ").append(sclass).append(" WHERE code=:code").toString();

		List<ITable> res = null;

		// Runs the query in its own transaction on the given session. A failing query is rolled
		// back and rethrown, and the finally block commits only if the transaction is still
		// active.
		Transaction tx = session.beginTransaction();
		try {
			res = session.createQuery(hql).setParameter("code", t.getCode()).list();
			tx.commit();

			// Returns null when no row has this code. Otherwise the first row is returned, and the
			// unique code makes it the only one.
			if (res == null || res.size() == 0) {
				return null;
			}
		} catch (Exception e) {
			tx.rollback();
			throw e;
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
		// Both null and 0 count as unset, and an existing id is kept, so repeated calls return the
		// same value without drawing a new sequence number.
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
		// Only node 0 sends. Every other node returns without writing anything.
		if (MpiUtils.getNode() > 0) {
			return;
		}

		// The order id, code, definition, modified must match receiveClassData, which reads the
		// values back by position only.
		MpiUtils.sendLong(id);
		MpiUtils.sendString(code);
		MpiUtils.sendString(definition);
		MpiUtils.sendDate(modified);
	}

	/**
	 * Receives all the class data from master node
	 */
	@Override
	public Object receiveClassData() throws Exception {
		this.id = MpiUtils.receiveLong();
		this.code = MpiUtils.receiveString();
		this.definition = MpiUtils.receiveString();
		this.modified = MpiUtils.receiveDate();
		return this;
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
		StringBuilder builder = new StringBuilder();
		builder.append("Function [id=");
		builder.append(id);
		builder.append(", code=");
		builder.append(code);
		builder.append(", definition=");
		builder.append(definition);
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

		return new String(
				new StringBuilder().append(id).append(separator).append(Utils.trim(code)).append(separator).append(Utils.trim(definition))
						.append(separator).append(modified).toString()).replaceAll("(?<![^;])null(?![^;])", "");
	}

	@Override
	public String exportTitle() {
		String separator = ";";

		// Column names are written in the same order in which exportRecord writes the values.
		return new String(
				new StringBuilder().append("id").append(separator).append("code").append(separator).append("definition").append(separator)
						.append("modified").toString());
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
