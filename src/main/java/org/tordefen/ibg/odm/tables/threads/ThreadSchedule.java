/*
 * Maps a row of importandpublish.importthreads, audited by Envers, that tells Terminal which
 * processor class to run and when. Terminal loads every row ordered by code, builds the named
 * class through its (ThreadSchedule, Session) constructor and schedules it with cron4j under the
 * cron pattern. Like the other ITable entities, it copies its data, finds the stored row with the
 * same code, takes an id from the sequencer, moves between MPI ranks and exports itself as a
 * ';'-separated line.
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

/**
 * entity to store the schedule of a processor thread: the processor class, started at the times of the cron pattern,
 * with its settings in the thread properties
 * @see ThreadProperty
 */
@Audited
@Entity
@Table(name = "importthreads", catalog = "importandpublish")
public class ThreadSchedule implements ITable {

	private static final long serialVersionUID = 4367305312841271950L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * Unique and required; getPersistedRecord looks schedules up by this column, and Terminal
	 * names the schedule by it in its log lines.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;

	// fully qualified name of the processor class
	@Column(length = 250, nullable = false)
	protected String processorclass;

	// cron4j scheduling pattern, e.g. "*/10 * * * *"
	@Column(length = 250, nullable = false)
	protected String cronpattern;

	/**
	 * Optional; a null value is blanked in exportRecord().
	 */
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public ThreadSchedule() {
	}

	/**
	 * Full constructor including Id
	 * @param id
	 * @param code
	 * @param processorclass
	 * @param cronpattern
	 * @param modified
	 */
	public ThreadSchedule(Long id, String code, String processorclass, String cronpattern, Date modified) {
		// An id given here other than null or 0 is kept by createId().
		this.id = id;
		this.code = code;
		this.processorclass = processorclass;
		this.cronpattern = cronpattern;
		this.modified = modified;
	}

	@Override
	public void copy(Object o) {
		// A non-ThreadSchedule argument fails with ClassCastException; the id is not copied, so
		// this object keeps its own.
		ThreadSchedule source = (ThreadSchedule) o;
		this.code = source.getCode();
		this.processorclass = source.getProcessorclass();
		this.cronpattern = source.getCronpattern();
		this.modified = source.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		ThreadSchedule s = (ThreadSchedule)o;
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			// The entity name is fixed to ThreadSchedule, so unlike in Sensor the query does not
			// follow the runtime class of o.
			list = session.createQuery("FROM ThreadSchedule WHERE code=:code").setParameter("code", s.getCode()).list();
			tx.commit();
		} catch (Exception e) {
			tx.rollback();
			throw e;
		}
		// Returns null when no row has this code, otherwise the first row found.
		return list == null || list.size() == 0 ? null : list.get(0);
	}

	@Override
	public Long createId(Session session) {
		// An id of null or 0 counts as unassigned and takes the next sequence number; a set id is
		// returned unchanged.
		if (this.getId() == null || this.getId() == 0)
			this.setId(new ODMTableSequencer().getNextId(session));
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		final Logger logger = Logger.getRootLogger();
		// Only a node value of 0 or below sends; higher ranks return at once and are meant to call
		// receiveClassData().
		if (MpiUtils.getNode() > 0)
			return;
		try {
			// The order id, code, processorclass, cronpattern, modified must match
			// receiveClassData(), which reads the values back in sequence.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.processorclass);
			MpiUtils.sendString(this.cronpattern);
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
			// Reads in send order into this object and returns it.
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.processorclass = MpiUtils.receiveString();
			this.cronpattern = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
			return (this);
		} catch (Exception e) {
			logger.error("Problems receiving data from class "+this.getClass().getSimpleName()+" into node "+MpiUtils.getNode()+"\n"+e);
			throw e;
		}
	}

	@Override
	public String toString() {
		return "ThreadSchedule [id=" + id + ", code=" + code + ", processorclass=" + processorclass
				+ ", cronpattern=" + cronpattern + ", modified=" + modified + "]";
	}

	@Override
	public String exportRecord() {
		String s = ";";
		return ((new String(id + s + Utils.trim(code) + s + Utils.trim(processorclass) + s + Utils.trim(cronpattern) + s + modified))
				.replaceAll("(?<![^;])null(?![^;])", ""));
	}

	@Override
	public String exportTitle() {
		String s = ";";
		// Titles in the same order as the fields of exportRecord().
		return (new String("id" + s + "code" + s + "processorclass" + s + "cronpattern" + s + "modified"));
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

	public String getProcessorclass() {
		return processorclass;
	}

	public void setProcessorclass(String processorclass) {
		this.processorclass = processorclass;
	}

	public String getCronpattern() {
		return cronpattern;
	}

	public void setCronpattern(String cronpattern) {
		this.cronpattern = cronpattern;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
