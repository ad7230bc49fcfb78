/*
 * Stores a uniquely coded property name with an optional text definition, audited by Envers, and
 * exchanges it between MPI nodes. On node 0, sendClassData writes the id, code, definition and
 * modification time, and receiveClassData reads them back in that order; ThreadProperty nests this
 * exchange inside its own. getPersistedRecord finds an existing row by its code, and createId
 * draws a sequence id only when none is set.
 */
package org.tordefen.ibg.odm.tables.threads;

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
@Table(name="importthreadpropertynames", catalog="importandpublish")
public class ThreadPropertyName implements ITable {

	private static final long serialVersionUID = 317579875729909932L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * The code is required, unique and at most 250 characters long, and getPersistedRecord uses it
	 * as the lookup key.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	@Column(columnDefinition="text")
	protected String definition;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	
	public ThreadPropertyName() {
	}

	public ThreadPropertyName(Long id, String code, String definition, Date modified) {
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	public ThreadPropertyName(ThreadPropertyName row) {
		copy(row);
	}

	
	
	// ###################### From ITable interface ##################

	@Override
	public void copy(Object o) {
		// The id is not copied, so a copy keeps its own id or gets one later from createId.
		ThreadPropertyName p = (ThreadPropertyName)o;
		this.code = p.getCode();
		this.definition = p.getDefinition();
		this.modified = p.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session sess, ITable tab) {
		// The HQL names the entity by the argument's simple class name, and tab must be a
		// ThreadPropertyName or the cast throws.
		String cls = tab.getClass().getSimpleName();
		ThreadPropertyName t = (ThreadPropertyName)tab;
		String sql = "FROM "+ cls + " WHERE code=:code";
		List<ITable> result = null;
		Transaction tx = sess.beginTransaction();
		try {
			result = sess.createQuery(sql).setParameter("code", t.getCode()).list();
			tx.commit();
			// A null or empty result means no row has this code, and the method returns null.
			if (result == null || result.size() == 0) {
				return null;
			}
		} catch (Exception e) {
			// On failure the transaction is rolled back and the exception is passed on to the
			// caller.
			tx.rollback();
			throw e;
		} finally {
			// Commits in the finally block only if the transaction is still active after the paths
			// above.
			if (tx.isActive()) {
				tx.commit();
			}
		}
		// Since code is unique, the list holds at most one row, and the first one is returned.
		return result.get(0);
	}

	@Override
	public Long createId(Session sess) {
		// Both null and 0 count as unassigned and get the sequencer's next id; any other id is
		// kept.
		if (this.getId() == null || this.getId() == 0L) {
			this.setId(new ODMTableSequencer().getNextId(sess));
		}
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		Logger log = Logger.getRootLogger();
		// Only node 0 sends; every other node returns without sending anything.
		if (MpiUtils.getNode() > 0) {
			return;
		}
		try {
			// The send order (id, code, definition, modified) must match the receive order in
			// receiveClassData.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendDate(this.modified);
			log.debug("Data from class " + this.getClass().getSimpleName() + " sent to slave nodes.");
		} catch (Exception e) {
			log.error("Problems sending data from class " + this.getClass().getSimpleName() + " from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		Logger log = Logger.getRootLogger();
		try {
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
			return this;
		} catch (Exception e) {
			log.error("Problems receiving data from class " + this.getClass().getSimpleName() + " into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
	}

	
	@Override
	public String toString() {
		return "ThreadPropertyName [id=" + this.id + ", code=" + this.code + ", definition=" + this.definition + ", modified=" + this.modified + "]";
	}
	
	@Override
	public String exportRecord() {
		String del = ";";
		// Code and definition pass through Utils.trim, and each "null" text is removed; for
		// example, id 3, code "A", definition "d" and a null modified give "3;A;d;".
		return new String(this.id 
				+ del + Utils.trim(this.code)
				+ del + Utils.trim(this.definition)
				+ del + this.modified
		).replace("null", "");
	}
	
	@Override
	public String exportTitle() {
		String del = ";";
		return new String(
				"id" + del 
				+ "code" + del 
				+ "definition" + del 
				+ "modified" 
		);
	}
	
	
	// ##################   bean getters and setters ###################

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
