/*
 * Maps a row of the services table, identified for lookup by its unique code, and moves that row
 * between MPI nodes and into delimited export. getPersistedRecord searches by code in a
 * transaction it opens and closes itself. createId fills a missing id from ODMTableSequencer.
 * sendClassData runs only on node 0 and writes id, code, definition and modified date.
 * receiveClassData must read those values in the same order on the other nodes, and exportRecord
 * and exportTitle share one column order.
 */
package org.tordefen.ibg.odm.tables.publishing;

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
 * This table holds the registered services.
 */
@Audited
@Entity
@Table(name = "services", catalog = "importandpublish")
public class Service implements ITable {

	private static final long serialVersionUID = 317579875729909932L;
	@Id	
	@Column(name = "objectid")	
	protected Long id;
	/**
	 * The code is unique, non-null and limited to 250 characters; it is the only column
	 * getPersistedRecord matches on.
	 */
	@Column(name = "code", length=250, unique=true, nullable = false)
	protected String code;
	@Column(columnDefinition="text")
	protected String definition;
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;
	
	public Service() {};
	
	public Service(Long id, String code, String definition, Date modified) {
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}
	
	public Service(Service entity) {
		// Copies the descriptive fields but not the id, so the new Service must get one from
		// createId or setId.
		copy(entity);
	}
	
	@Override
	public void copy(Object o) {
		// Fails with ClassCastException for anything other than a Service; the id is not
		// overwritten.
		Service entity = (Service) o;
		this.code = entity.getCode();
		this.definition = entity.getDefinition();
		this.modified = entity.getModified();
	}
	
	/**
	 * Find the entity in database. This queries the db using the supplied entity
	 * to check if the entity exists according to the chosen column entities.
	 * 
	 * @param session
	 *            Session to be used.
	 * @param entity
	 *            The entity to look for.
	 * 
	 * @return The entity once found or null if not.
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable entity) {
		String entClass = entity.getClass().getSimpleName();
		Service ent = (Service) entity;
		// The argument's runtime class name is used, so for this class the query reads "FROM
		// Service WHERE code=:code".
		String query = new StringBuilder().append("FROM ")
				.append(entClass).append(" WHERE ").append("code").append("=:code")
				.toString();
		List<ITable> list = null;
		Transaction t = null;
		// The lookup has its own transaction: it commits after listing, or rolls back and rethrows
		// if the query fails.
		t = session.beginTransaction();
		try {
			list = session.createQuery(query)
					.setParameter("code", ent.getCode())
					.list();
			t.commit();
			// An empty list returns null; otherwise the first row is returned, and the unique code
			// allows only one.
			if (list == null || list.size() == 0) {
				return null;
			}
		} catch (Exception ex) {
			t.rollback();
			throw ex;
		} finally {
			if (t.isActive()) {
				t.commit();
			}
		}
		return list.get(0);
	}
	
	@Override
	public Long createId(Session session) {
		// Only a null or 0 id is replaced by a sequencer value; a set id such as 15 is kept.
		if (getId()==null || getId() == 0L) {
			ODMTableSequencer seq = new ODMTableSequencer();
			setId(seq.getNextId(session));
		}
		return getId();
	}
	
	@Override
	public void sendClassData() throws Exception {    	
		Logger logger = Logger.getRootLogger();
    	// Nodes numbered above 0 return at once; only node 0 pushes data.
    	if (MpiUtils.getNode()>0) return;
    	try {
			// These writes must keep the order id, code, definition, modified that
			// receiveClassData reads.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendDate(this.modified);			
			logger.debug(new StringBuilder().append("Data from class ").append(this.getClass().getSimpleName()).append(" sent to slave nodes.").toString());			
		} catch(Exception e) {
			logger.error(new StringBuilder().append("Problems sending data from class ").append(this.getClass().getSimpleName()).append(" from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
			throw e;
		}		 
    }
    
    @Override
	public Object receiveClassData() throws Exception {
    	Logger logger = Logger.getRootLogger();    	
    	try {
    		// Fills this instance from the stream in send order and returns it; any failure is
    		// logged with the node number and rethrown.
    		this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
    	}catch(Exception e) {
    		logger.error(new StringBuilder().append("Problems receiving data from class ").append(this.getClass().getSimpleName()).append(" into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
    		throw e;
    	}
    	return this;
    }
	
	@Override
	public String toString() {
		return "Service [id=" + id + ", code=" + code + ", definition="
				+ definition + ", modified=" + modified + "]";
	}

	@Override
	public String exportRecord() {
		String delim = ";";
		// The fields join in exportTitle's order after code and definition pass through
		// Utils.trim.
		String tmp = new String(this.id + delim +
				Utils.trim(this.code) + delim +
				Utils.trim(this.definition) + delim +
				this.modified);
		// Removes each literal "null", so a missing modified date turns into an empty final
		// column.
		tmp = tmp.replace("null","");
		return tmp;
	}
	
	@Override
	public String exportTitle() {
		String delim = ";";
		String title = new String("id" + delim + "code" + delim +
				"definition" + delim + "modified");
		return title;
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

	public void setDefinition(String newDefinition) {
		this.definition = newDefinition;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
