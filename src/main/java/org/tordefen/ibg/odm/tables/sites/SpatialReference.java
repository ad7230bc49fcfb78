/*
 * Maps a spatial reference system, identified by its unique code, to the audited spatialreferences
 * table, and handles lookup, id assignment, MPI replication and semicolon-separated export for it.
 * getPersistedRecord finds a stored row by code alone. createId draws an id from the ODM table
 * sequence when none is set. sendClassData on node 0 pairs with receiveClassData on the other
 * nodes, and both handle the six fields in one fixed order.
 */
package org.tordefen.ibg.odm.tables.sites;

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

@Entity
@Audited
@Table(name = "spatialreferences", catalog = "observationreferences")
public class SpatialReference implements ITable {

	private static final long serialVersionUID = -7678394935908623307L;


	/**
	 * The id has no generator annotation, so it must be set, normally through createId, before the
	 * entity is saved.
	 */
	@Id
	@Column(name="objectid")
	protected Long id;
	
	/**
	 * Required integer kept separate from the id and transmitted as an integer.
	 */
	@Column(nullable = false)
	protected Integer srsid;	
	
	/**
	 * Natural key: unique and required, and the only field getPersistedRecord matches on.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	/**
	 * Nullable flag; a null value exports as an empty column.
	 */
	protected Boolean isgeographic;
	
	@Column(columnDefinition="text")
	protected String definition;
	
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;


	public SpatialReference() {
		super();
	}

	/**
	 * Takes id as a primitive long, so a null id cannot be passed here; the value is boxed into
	 * the field.
	 */
	public SpatialReference(long id, String code, String definition,
			Boolean isgeographic, Integer srsid, Date modified) {
		super();
		this.id = id;
		this.srsid = srsid;
		this.code = code;
		this.isgeographic = isgeographic;
		this.definition = definition;
		this.modified = modified;
	}

	public SpatialReference(SpatialReference spatialreference) {
		// copy leaves id unset, so the new object needs createId or setId before it can be saved.
		copy(spatialreference);
	}

	@Override
	public void copy(Object i) {
		// Unchecked cast, so an argument of another type throws ClassCastException. Every field
		// except id is copied.
		SpatialReference spatialReference = (SpatialReference) i;
		this.code = spatialReference.getCode();
		this.definition = spatialReference.getDefinition();
		this.isgeographic = spatialReference.getIsgeographic();
		this.srsid = spatialReference.getSrsid();
		this.modified = spatialReference.getModified();

	}


	@Override
	public ITable getPersistedRecord (Session  session, ITable i) {
		String tableClass = i.getClass().getSimpleName();
		SpatialReference spatialReference = (SpatialReference) i;
		
		// code is bound as a parameter, and the entity name comes from the argument's runtime
		// class.
		String hql = (new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code")).toString();  		
		
		List<ITable> list = null;
		
		// The lookup runs in its own transaction, which is committed right after the query. A null
		// or empty result returns null. On failure it rolls back and rethrows, and the finally
		// block commits only a transaction that is still active.
		Transaction txcritical = session.beginTransaction();
		try{
			list = session.createQuery(hql).setParameter("code", spatialReference.getCode()).list();
			txcritical.commit();
			if ((list == null) || (list.size() == 0)){
				return null;
			}
		}
		catch (Exception e){
			txcritical.rollback();
			throw e;
		} finally{
			if (txcritical.isActive()) {
				txcritical.commit();
			}
		}
		
		// The first match is returned.
		return list.get(0);
	}

	@Override
	public Long createId(Session  session) {
		// A null or zero id is replaced by the next value from a new ODMTableSequencer. Any other
		// id is kept, so repeated calls return the same value.
		if ((getId() == null) || (getId() == 0)) {
			ODMTableSequencer sequencer = new ODMTableSequencer();
			setId(sequencer.getNextId(session));
		}
		return getId();
	}

	@Override
	public void sendClassData() throws Exception {
		// Only node 0 sends; the other nodes return immediately.
		if (MpiUtils.getNode() > 0)
			return;

		try {
			// The order id, srsid, isgeographic, code, definition, modified must match
			// receiveClassData exactly, or receivers read values into the wrong fields.
			MpiUtils.sendLong(id);
			MpiUtils.sendInteger(srsid);
			MpiUtils.sendBoolean(isgeographic);
			MpiUtils.sendString(code);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			Logger.getRootLogger().debug(new StringBuilder("Data from class ").append(getClass().getSimpleName()).append(" sent to slave nodes.").toString());
		} catch (Exception e) {
			Logger.getRootLogger().error(new StringBuilder("Problems sending data from class ").append(getClass().getSimpleName()).append(" from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		try {
			// Reads the fields in the order sendClassData writes them, overwriting this instance,
			// which is then returned.
			id = MpiUtils.receiveLong();
			srsid = MpiUtils.receiveInteger();
			isgeographic = MpiUtils.receiveBoolean();
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();			

		} catch (Exception e) {
			Logger.getRootLogger().error(new StringBuilder("Problems receiving data from class ").append(getClass().getSimpleName()).append(" into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
			throw e;
		}
		return this;
	}

	@Override
	public String toString() {
		return new StringBuilder("SpatialReference [id=")
		.append(id)
		.append(", srsid=")
		.append(srsid)
		.append(", code=")
		.append(code)
		.append(", isgeographic=")
		.append(isgeographic)
		.append(", definition=")
		.append(definition)
		.append(", modified=")
		.append(modified)
		.append("]").toString();
	}

	@Override
	public String exportRecord() {
		String separator = ";";
		// Columns follow exportTitle. Every occurrence of the text null is deleted, so null fields
		// become empty columns. Example: id 5, srsid 10, isgeographic true and modified null give
		// 5;C;D;true;10; where C and D are what Utils.trim returns for code and definition.
		return new String(
				id + separator + Utils.trim(code) + separator + Utils.trim(definition) + separator + isgeographic + separator + srsid + separator + modified
				).replace("null","");
	}

	@Override
	public String exportTitle() {
		String separator = ";";
		// Header row: six names in the order exportRecord writes the columns.
		return new String(
				new StringBuilder("id")
				.append(separator)
				.append("code")
				.append(separator)
				.append("definition")
				.append(separator)
				.append("isgeographic")
				.append(separator)
				.append("srsid")
				.append(separator)
				.append("modified")
				.toString()
				);
	}

	/**
	 * Get the attribute id
	 * @return id
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Set the attribute id
	 * @param id set the id attribute
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Get the attribute srsid
	 * @return srsid
	 */
	public Integer getSrsid() {
		return srsid;
	}

	/**
	 * Sets the attribute srsid
	 * @param srsid set the srsid attribute
	 */
	public void setSrsid(Integer srsid) {
		this.srsid = srsid;
	}

	/**
	 * Get the attribute code
	 * @return code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Sets the attribute code 
	 * @param code set the code attribute
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Get the attribute isgeographic
	 * @return isgeographic
	 */
	public Boolean getIsgeographic() {
		return isgeographic;
	}

	/**
	 * Sets the attribute isgeographic
	 * @param isgeographic set the isgeographic attribute
	 */
	public void setIsgeographic(Boolean isgeographic) {
		this.isgeographic = isgeographic;
	}

	/**
	 * Get the attribute definition
	 * @return definition
	 */
	public String getDefinition() {
		return definition;
	}

	/**
	 * Sets the attribute definition
	 * @param definition set the definition attribute
	 */
	public void setDefinition(String definition) {
		this.definition = definition;
	}

	/**
	 * Get the attribute modified
	 * @return modified
	 */
	public Date getModified() {
		return modified;
	}

	/**
	 * Sets the attribute modified
	 * @param modified date the record was modified
	 */
	public void setModified(Date modified) {
		this.modified = modified;
	}

}
