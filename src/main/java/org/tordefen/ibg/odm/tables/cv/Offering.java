/*
 * An audited Hibernate entity for an offering: a unique, required code of up to 250 characters, a
 * free-text definition and a modification time, with no references to other entities.
 * getPersistedRecord uses the code to find an already stored row in a short transaction of its
 * own. createId takes a sequencer id only when none is set. sendClassData and receiveClassData
 * move the four fields between nodes through MpiUtils, in the same order on both sides.
 * exportTitle and exportRecord give matching semicolon-delimited lines.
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
@Table(name = "offerings", catalog = "cv")
public class Offering implements ITable {

	private static final long serialVersionUID = 317579875729909932L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * The code is the natural key that getPersistedRecord looks up. It must be present and unique.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	@Column(columnDefinition = "text")
	protected String definition;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public Offering() {
	}

	/**
	 * Add a new entity
	 */
	public Offering(Long id, String code, String definition, Date modified) {
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	/**
	 * Clone an entity
	 * 
	 * @param offering
	 */
	public Offering(Offering offering) {
		// The clone keeps no id, so createId assigns one later.
		this.copy(offering);
	}
	
	@Override
	public void copy(Object object) {
		Offering ref = (Offering) object;
		this.code = ref.getCode();
		this.definition = ref.getDefinition();
		this.modified = ref.getModified();
	}
	
	@Override
	public ITable getPersistedRecord(Session session, ITable structure) {
		// The HQL entity name is the runtime class name of structure, so a subclass queries its
		// own entity.
		String tableClass = structure.getClass().getSimpleName();
		Offering offering = (Offering) structure;
		String hql = "FROM " + tableClass + " WHERE code=:code";

		List<ITable> matchingRecords = null;
		// Opens a transaction on the given session, used only for this query.
		Transaction transaction = session.beginTransaction();
		try {

			matchingRecords = session.createQuery(hql).setParameter("code", offering.getCode()).list();
			transaction.commit();

			// No matching row means null. The finally block still runs on this return.
			if ((matchingRecords == null) || (matchingRecords.size() == 0))
				return null;

		} catch (Exception exc) {
			// Rolls back, then passes the exception on to the caller.
			transaction.rollback();
			throw exc;
		} finally {
			// Commits only a transaction that is still active, that is, one neither committed nor
			// rolled back above.
			if (transaction.isActive()) {
				transaction.commit();
			}
		}
		// With several matches, the first one in the list is returned.
		return matchingRecords.get(0);
	}	
	
	@Override
	public Long createId(Session session) {
		// Setup the ID of the structure
		if (getId() == null || getId() == 0L) {
			// Both null and 0 trigger a new sequence value. Any other id is returned unchanged.
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}

	@Override
	public void sendClassData() throws Exception {

		// Only node 0 or below sends. Nodes above zero return at once.
		if (MpiUtils.getNode() > 0)
			return;
		try {
			// There are no nested objects, so only the four own fields go out, in the order
			// receiveClassData reads them.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			Logger.getRootLogger().debug("Data from class "+getClass().getSimpleName()+" sent to slave nodes.");

		} catch (Exception e) {
			Logger.getRootLogger().error("Problems sending data from class "+getClass().getSimpleName()+" from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		try {
			// The fields must be read in the same order sendClassData sent them.
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			Logger.getRootLogger().error("Problems receiving data from class "+getClass().getSimpleName()+" into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
		return this;
	}

	
	@Override
	public String toString() {
		return "Offering [id=" + id + ", code=" + code + ", definition=" + definition + ", modified=" + modified + "]";
	}

	@Override
	public String exportRecord() {
		String delimiter = ";";
		// A null id or modified becomes an empty field through replace("null", "").
		String str = new String(this.id + delimiter + Utils.trim(this.code) + delimiter
				+ Utils.trim(this.definition) + delimiter + this.modified).replace("null", "");
		return str;
	}

	@Override
	public String exportTitle() {
		String delimiter = ";";
		// The column names follow exportRecord's value order.
		String str = new String("id" + delimiter + "code" + delimiter + "definition" + delimiter + "modified");
		return str;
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

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
