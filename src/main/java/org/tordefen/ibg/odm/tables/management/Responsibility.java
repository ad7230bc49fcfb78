/*
 * Holds one row of the audited responsibilities table, keyed by objectid and unique by code, and
 * implements the ITable operations shared by the tables in this package. New ids come from
 * ODMTableSequencer, and stored copies are looked up by code rather than by id. Records travel
 * from MPI node 0 to the other nodes as id, code, definition and modified, in that order. The
 * export methods write one semicolon-separated line per record under the header from exportTitle.
 */
package org.tordefen.ibg.odm.tables.management;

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

/**
 * A responsibility identified by a unique code, with a free-text definition.
 */
@Entity
@Audited
@Table(name = "responsibilities", catalog = "importandpublish")
public class Responsibility implements ITable {

	private static final long serialVersionUID = -4172088554602310133L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * code is the natural key: required, at most 250 characters and unique. That is why
	 * getPersistedRecord searches by it.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	@Column(columnDefinition = "text")
	protected String definition;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public Responsibility() {
	}

	public Responsibility(Long id, String code, String definition, Date modified) {
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	/**
	 * copy does not take over id, so the new object's id stays null until createId or setId
	 * assigns one.
	 */
	public Responsibility(Responsibility copyFrom) {
		copy(copyFrom);
	}

	@Override
	public void copy(Object obj) {
		// obj must be a Responsibility, or this cast throws ClassCastException.
		Responsibility r = (Responsibility) obj;

		code = r.getCode();
		definition = r.getDefinition();
		modified = r.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable record) {
		String tableclass = record.getClass().getSimpleName();
		Responsibility resp = (Responsibility) record;
		// The code of record is bound as a named parameter rather than concatenated, so its
		// characters reach the query unchanged. Because code is unique, at most one row comes
		// back. It is returned, or null when none matched.
		String hql = "FROM " + tableclass + " WHERE code=:code";

		List<ITable> list = null;
		Transaction tx = session.beginTransaction();

		try {
			list = session.createQuery(hql).setParameter("code", resp.getCode()).list();
			tx.commit();

			if (list == null || list.size() == 0) {
				return null;
			}
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			// commit transaction if process wasn't committed
			// this can be necessary if an exception is thrown
			if (tx.isActive()) {
				tx.commit();
			}
		}

		return list.get(0);
	}

	@Override
	public Long createId(Session session) {
		// A null or 0 id is treated as unassigned and replaced from ODMTableSequencer. An existing
		// id is returned unchanged.
		if (getId() == null || getId() == 0L)
			setId(new ODMTableSequencer().getNextId(session));
		return getId();
	}

	@Override
	public void sendClassData() throws Exception {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		// Only node 0 sends. Other nodes return without touching the MPI channel.
		if (MpiUtils.getNode() > 0)
			return;

		try {
			// The send order must match the receive order in receiveClassData: id, code,
			// definition, modified.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);

			logger.debug("Data table class names sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending data table class names from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		try {
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error("Problems receiving data table class names data into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}

		return this;
	}

	@Override
	public String toString() {
		return "Responsibility [id=" + id + ", code=" + code + ", definition=" + definition + ", modified=" + modified
				+ "]";
	}

	@Override
	public String exportRecord() {
		String s = ";";

		// Fields are joined in exportTitle order. A null id or date becomes an empty column after
		// the final replace.
		return new String(this.id + s + Utils.trim(this.code) + s + Utils.trim(this.definition) + s + this.modified)
				.replace("null", "");
	}

	@Override
	public String exportTitle() {
		String s = ";";

		return new String("id" + s + "code" + s + "definition" + s + "modified");
	}

	public Long getId() {
		return this.id;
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

	public Date getModified() {
		return this.modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
