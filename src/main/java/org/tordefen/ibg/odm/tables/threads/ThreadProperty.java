/*
 * Stores a property value that belongs to a thread schedule, audited by Envers, and moves it
 * between MPI nodes. On node 0, sendClassData first sends the referenced property name, then the
 * schedule, then this row's id, value and modification time. receiveClassData reads the same items
 * in the same order, so the two methods must change together. createId draws a sequence id only
 * when none is set, and exportTitle and exportRecord produce matching semicolon-delimited header
 * and data lines.
 */
package org.tordefen.ibg.odm.tables.threads;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name="importthreadproperties", catalog="importandpublish")
public class ThreadProperty implements ITable {

	private static final long serialVersionUID = 1128927130284091115L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	@Column(columnDefinition="text")
	protected String propertyValue;

	/**
	 * The schedule is required and loaded lazily; the SAVE_UPDATE cascade means saving this
	 * property also saves or updates its schedule.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@Cascade(value={CascadeType.SAVE_UPDATE})
	@JoinColumn(name = "threadid", nullable = false)
	protected ThreadSchedule thread;

	/**
	 * The property name is required and loaded lazily, and it cascades on save or update in the
	 * same way as thread.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@Cascade(value={CascadeType.SAVE_UPDATE})
	@JoinColumn(name = "propertynameid", nullable = false)
	protected ThreadPropertyName propertyName;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	
	public ThreadProperty(long id, ThreadPropertyName propName, String propValue, ThreadSchedule thread, Date modified) {
		this.id = id;
		this.propertyValue = propValue;
		this.thread = thread;
		this.propertyName = propName;
		this.modified = modified;
	}
	
	public ThreadProperty() {
	}

	/**
	 * Goes through copy(), so the new object gets every field except id, which stays null until
	 * createId assigns one.
	 */
	public ThreadProperty(ThreadProperty p) {
		copy(p);
	}


	// ###################### From ITable interface ##################
	
	@Override
	public void copy(Object o) {
		// Any argument that is not a ThreadProperty fails this cast with a ClassCastException; id
		// is not copied.
		ThreadProperty p = (ThreadProperty)o;
		this.propertyName = p.getPropertyName();
		this.propertyValue = p.getPropertyValue();
		this.thread = p.getThread();
		this.modified = p.getModified();
	}
	
	@Override
	public Long createId(Session sess) {
		// Both null and 0 count as unassigned; for example, id 0 is replaced by the sequencer's
		// next value, while id 42 is kept and returned.
		if (this.getId() == null || this.getId() == 0L) {
			this.setId(new ODMTableSequencer().getNextId(sess));
		}
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		try {
			// Only node 0 sends. Every other node returns at once, so no data leaves a receiving
			// node.
			if (MpiUtils.getNode() > 0) {
				return;
			}
			// When a reference is null, the data of a fresh empty instance is sent instead, so
			// receivers still read the same number and order of items.
			if (this.propertyName == null) {
				new ThreadPropertyName().sendClassData();
			} else {
				this.propertyName.sendClassData();
			}
			if (this.thread == null) {
				new ThreadSchedule().sendClassData();
			} else {
				this.thread.sendClassData();
			}
			// These three sends must match the three receives in receiveClassData, after the
			// nested name and schedule data.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.propertyValue);
			MpiUtils.sendDate(this.modified);
			Logger.getRootLogger().debug("Data from class " + this.getClass().getSimpleName() + " sent to slave nodes.");
		} catch (Exception e) {
			Logger.getRootLogger().error("Problems sending data from class " + this.getClass().getSimpleName() + " from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		try {
			// New nested objects are created first so the incoming name and schedule data have
			// objects to fill; any earlier references are replaced.
			this.propertyName = new ThreadPropertyName();
			this.propertyName.receiveClassData();
			this.thread = new ThreadSchedule();
			this.thread.receiveClassData();
			this.id = MpiUtils.receiveLong();
			this.propertyValue = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
			return this;
		} catch (Exception e) {
			Logger.getRootLogger().error("Problems receiving data from class " + this.getClass().getSimpleName() + " into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
	}

	
	@Override
	public String toString() {
		return "ThreadProperty [id=" + this.id + ", propertyValue=" + this.propertyValue + ", thread=" + this.thread + ", propertyName=" + this.propertyName + ", modified=" + this.modified + "]";
	}

	@Override
	public String exportRecord() {
		String del = ";";
		// Semicolons inside the value become a literal "$$", so the delimiter stays unambiguous;
		// for example, "a;b" is written as "a$$b".
		String maskedValue = this.propertyValue == null ? null : this.propertyValue.replace(del, "$$");
		// For example, id 5, name id 2, value "x", thread id 7 and a null modified give
		// "5;2;x;7;", because each "null" text is removed.
		return new String(this.id 
				+ del + this.propertyName.getId()
				+ del + maskedValue
				+ del + this.thread.getId() 
				+ del + this.modified
		).replace("null", "");
	}
	
	@Override
	public String exportTitle() {
		String del = ";";
		return new String(
				"id" + del 
				+ "propertynameid" + del 
				+ "propertyValue" + del 
				+ "threadid" + del 
				+ "modified"
		);
	}

	/**
	 * Returns null, so no existing database row is looked up for this type.
	 */
	@Override
	public ITable getPersistedRecord(Session sess, ITable tab) {
		return null;
	}
	
	
	// ##################   bean getters and setters ###################


	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public ThreadSchedule getThread() {
		return thread;
	}

	public void setThread(ThreadSchedule thread) {
		this.thread = thread;
	}

	public ThreadPropertyName getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(ThreadPropertyName propertyName) {
		this.propertyName = propertyName;
	}
	
	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
