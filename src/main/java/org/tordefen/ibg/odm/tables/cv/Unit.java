/*
 * Maps one row of the cv unit table, holding a code, definition, type and abbreviation. A stored
 * row is found by matching both code and abbreviation, and createId fills in an id from the shared
 * sequencer only when none is set. Node 0 broadcasts the six fields over MPI through
 * sendClassData, and the other nodes fill an instance from the same stream with receiveClassData,
 * so both methods must keep one field order. exportTitle and exportRecord produce a matching
 * semicolon-separated header and row.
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

@Audited
@Entity
@Table(name = "units", catalog = "cv")
public class Unit implements ITable {

	private static final long serialVersionUID = -505671100839571484L;
	@Id
	@Column(name = "objectid")
	protected Long id;

	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code = null;

	@Column(columnDefinition = "text")
	protected String definition = null;

	/**
	 * The schema requires type and abbreviation, but only code is declared unique.
	 */
	@Column(length = 50, nullable = false)
	protected String type = null;

	@Column(length = 50, nullable = false)
	protected String abbreviation = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	/**
	 * Abbreviation comes before code in the parameter list, unlike the field order, so callers
	 * must pass the values in this sequence.
	 */
	public Unit(Long id, String abbreviation, String code, String definition, String type, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.type = type;
		this.abbreviation = abbreviation;
		this.modified = modified;
	}

	public Unit(Unit o) {
		this.copy(o);
	}

	/**
	 * Copies abbreviation, code, definition and type, while id and modified keep this object's
	 * values. Any other class fails the cast.
	 */
	@Override
	public void copy(Object o) {
		Unit source = (Unit) o;
		this.abbreviation = source.getAbbreviation();
		this.code = source.getCode();
		this.definition = source.getDefinition();
		this.type = source.getType();
	}

	/**
	 * Returns the first row whose code and abbreviation both equal this record's values, or null
	 * if there is none. On failure the transaction is rolled back and the exception is rethrown.
	 * The finally block commits only a transaction that is still active.
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		Unit record = (Unit) o;
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code")
				.append(" AND abbreviation=:abbreviation").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).setParameter("code", record.getCode())
					.setParameter("abbreviation", record.getAbbreviation()).list();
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
	 * A null or zero id is treated as unset and replaced with the next sequence value. Any other
	 * id, such as 7, is kept and returned as is.
	 */
	@Override
	public Long createId(Session session) {
		if (this.getId() == null || this.getId() == 0) {
			this.setId(new ODMTableSequencer().getNextId(session));
		}
		return this.getId();
	}

	/**
	 * Nodes other than 0 return at once. Node 0 sends id, code, definition, type, abbreviation and
	 * modified, which is exactly the order receiveClassData reads.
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
			MpiUtils.sendString(this.type);
			MpiUtils.sendString(this.abbreviation);
			MpiUtils.sendDate(this.modified);
			logger.debug("Unit data sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending unit data from node "
					+ MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	/**
	 * Overwrites all six fields, including the id, and returns this instance so the caller can use
	 * the filled object directly.
	 */
	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.type = MpiUtils.receiveString();
			this.abbreviation = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error("Problems receiving unit data into node "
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	@Override
	public String toString() {
		return new StringBuilder("Unit [id=").append(id).append(", code=")
				.append(code).append(", definition=").append(definition)
				.append(", type=").append(type).append(", abbreviation=")
				.append(abbreviation).append(", modified=")
				.append(modified).append("]").toString();
	}

	public Unit() {
		super();
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Columns run id, abbreviation, code, definition, type, modified, matching exportTitle but not
	 * the MPI order. Every occurrence of the text null, which a null id or date renders as, is
	 * stripped, so those fields come out empty.
	 */
	@Override
	public String exportRecord() {
		String seperator = ";";
		return new String(this.id + seperator
				+ Utils.trim(this.abbreviation) + seperator
				+ Utils.trim(this.code) + seperator
				+ Utils.trim(this.definition) + seperator
				+ Utils.trim(this.type) + seperator + this.modified).replace(
				"null", "");
	}

	@Override
	public String exportTitle() {
		String seperator = ";";
		return new String("id" + seperator + "abbreviation" + seperator
				+ "code" + seperator + "definition" + seperator + "type"
				+ seperator + "modified");
	}

}
