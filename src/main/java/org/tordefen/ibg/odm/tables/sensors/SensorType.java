/*
 * Maps one audited row of sensortypes: a uniquely coded sensor type with a text definition and a
 * modification time. getPersistedRecord finds the stored row with the same code, and createId
 * fills a missing key from the shared table sequencer. sendClassData and receiveClassData move the
 * fields id, code, definition and modified, in that order, from node 0 to the receiving nodes.
 * SensorComponent sends and receives this data nested inside its own stream.
 */
package org.tordefen.ibg.odm.tables.sensors;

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
 * entity to store data about sensor type
 */
@Audited
@Entity
@Table(name = "sensortypes", catalog = "importandpublish")
public class SensorType implements ITable {

	private static final long serialVersionUID = 317579875729909932L;

	/**
	 * Primary key. It is kept by copy and assigned by createId when null or 0.
	 */
	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * Unique, and the only field getPersistedRecord searches by.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	@Column(columnDefinition = "text")
	protected String definition;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public SensorType() {
	}

	/**
	 * Full constructor including Id
	 * @param id
	 * @param code
	 * @param definition
	 * @param modified
	 */
	public SensorType(Long id, String code, String definition, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	/**
	 * Copy constructor. Id is null so a new record will be generated
	 * 
	 * @param o
	 *            object to use as source to initialize the data
	 */
	public SensorType(SensorType o) {
		this.copy(o);
	}

	@Override
	public void copy(Object o) {
		// Throws ClassCastException unless o is a SensorType. The id is not copied.
		SensorType source = (SensorType) o;
		this.code = source.getCode();
		this.definition = source.getDefinition();
		this.modified = source.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		SensorType s = (SensorType)o;
		// The code is bound as a parameter. The first match is returned, or null when there is
		// none.
		String hql = "FROM " + tableClass + " WHERE code=:code";
		List<ITable> list = null;

		// The read is committed at once, or rolled back and rethrown on failure. The finally block
		// commits only if the transaction is still open.
		Transaction tx = session.beginTransaction();
		try {
			// noinspection unchecked
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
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

	@Override
	public Long createId(Session session) {
		// Treats 0 the same as null when deciding whether a new key is needed.
		if (this.getId() == null || this.getId() == 0)
			this.setId(new ODMTableSequencer().getNextId(session));
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		final Logger logger = Logger.getRootLogger();
		int node = MpiUtils.getNode();
		// Only node 0 sends, which also holds when this is called from
		// SensorComponent.sendClassData.
		if (node > 0)
			return;

		try {
			// This field order must match receiveClassData exactly, or the nested stream read by
			// SensorComponent falls out of step.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendDate(this.modified);

			logger.debug("Data from class "+this.getClass().getSimpleName()+" sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending data from class "+this.getClass().getSimpleName()+" from node "+MpiUtils.getNode()+" to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		final Logger logger = Logger.getRootLogger();
		try {
			// Reads id, code, definition and modified in send order, then returns this object.
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.modified =  MpiUtils.receiveDate();
			return (this);
		} catch (Exception e) {
			logger.error("Problems receiving data from class "+this.getClass().getSimpleName()+" into node "+MpiUtils.getNode()+"\n"+e);
			throw e;
		}
	}

	@Override
	public String toString() {
		return "SensorType [id=" + id + ", code=" + code + ", definition="
				+ definition + ", modified=" + modified + "]";
	}

	@Override
	public String exportRecord() {
		String s = ";";
		// Any "null" text from null fields is removed. For example, id 4 with no modified date
		// gives a line that starts with "4;" and ends with ";".
		return ((new String(id + s + Utils.trim(code) + s + Utils.trim(definition) + s + modified))
				.replace("null", ""));
	}

	@Override
	public String exportTitle() {
		// Header for exportRecord, in the same column order.
		String s = ";";
		return (new String("id" + s + "code" + s + "definition" 
				  + s + "modified"));
	}

	// ////////////////////// getters setters //////////////////////////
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
