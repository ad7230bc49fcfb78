/*
 * Stores one link between two Qualifier records, one acting as the group and one as its member,
 * and moves that link between cluster nodes. getPersistedRecord finds an existing row by matching
 * both qualifier ids. createId draws a new id only when none is set. sendClassData and
 * receiveClassData must run as a pair on the sending and receiving nodes, because they write and
 * read the two qualifiers, the id and the date in the same fixed order. exportRecord and
 * exportTitle give matching semicolon-separated columns.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import java.util.Date;
import java.util.List;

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
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Table (name="qualifiergroups", catalog="observationreferences")
public class QualifierGroup implements ITable {
	
	private static final long serialVersionUID = -3274985197694908976L;
	
	/**
	 * Unique identifier for the table
	 */
	@Id
	@Column (name="objectid")
	protected Long 		 id;
	
	/**
	 * V: Qualifier belonging to the group.
	 */
	@ManyToOne (fetch=FetchType.LAZY)
	@Cascade (CascadeType.MERGE)
	@JoinColumn (name="qualifierid", nullable = false)
	protected Qualifier qualifier = null;
	
	/**
	 * V: Qualifier serving as the group
	 */
	@ManyToOne (fetch=FetchType.LAZY)
	@Cascade (CascadeType.MERGE)
	@JoinColumn (name="groupid", nullable = false)
	protected Qualifier group = null;
	
	/**
	 * V: Date Value was modified.
	 */
	@Column (columnDefinition="TIMESTAMP WITH TIME ZONE", nullable = true)
	protected	Date		modified;	// Last date modified.
	
	public QualifierGroup() {
		super();
	}

	public QualifierGroup(Long id, Qualifier group, Qualifier qualifier, Date modified) {
		super();
		this.id = id;
		this.qualifier = qualifier;
		this.group = group;
		this.modified = modified;
	}
	
	// Copy constructor; the id is not carried over because copy leaves it out, so the new object
	// keeps a null id until setId or createId runs.
	public QualifierGroup(QualifierGroup o) {
		super();
		copy(o);
	}
	
	// Copies qualifier, group and modified by reference and leaves id untouched; o must be a
	// QualifierGroup or the cast throws ClassCastException.
	@Override
	public void copy (Object o) {
		QualifierGroup a = (QualifierGroup)o;
		this.qualifier = a.getQualifier();
		this.group = a.getGroup();
		this.modified = a.getModified();
	}
	
	// Matches on the ids of o's qualifier and group, not this object's. For example, qualifier 12
	// and group 4 give "WHERE qualifier.id=12 AND group.id=4". Returns the first match, or null
	// when there is none.
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		QualifierGroup s = (QualifierGroup)o;
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE qualifier.id=").append(s.getQualifier().getId())
				.append(" AND group.id=").append(s.getGroup().getId()).toString();
		List<ITable> list = null;
		// The query runs in its own transaction; on failure it is rolled back and the exception is
		// rethrown.
		Transaction tx = session.beginTransaction();
		try {

			list = session.createQuery(hql).list();
			tx.commit();
			if (list==null || list.size()==0) 
				return null;
		}
		catch (Exception e) {
			tx.rollback();
			throw e;
		}
		finally {
			if (tx.isActive())
				tx.commit();
		}
		return list.get(0);
	}
	
	// Keeps an existing non-zero id; only a null or 0 id is replaced by the next ODMTableSequencer
	// value.
	@Override
	public Long createId (Session session) {
		if (this.getId()==null || this.getId()==0L)
			this.setId(new ODMTableSequencer().getNextId(session));
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		
		Logger logger = Logger.getRootLogger();
		
		// Only the master node (0) sends
		if (MpiUtils.getNode()>0) 
			return;
		
		// The order below must match receiveClassData exactly. A null qualifier or group is sent
		// as an empty Qualifier so the receiver, which always reads two, stays aligned.
		try {
			
			// Qualifier must be sent first.
			if (this.qualifier == null)
				(new Qualifier()).sendClassData();
			else
				this.qualifier.sendClassData();
			
			// Group must be sent next.
			if (this.group == null)
				(new Qualifier()).sendClassData();
			else
				this.group.sendClassData();
			
			// Long must be sent next.
			MpiUtils.sendLong(this.id);
			
			// Date must be sent last.
			MpiUtils.sendDate(this.modified);
			
			logger.debug("Qualifier groups sent to slave nodes.");
		}
		catch (Exception e) {
			logger.error ("Problems sending qualifier groups from node "+MpiUtils.getNode()+" to slave nodes");
			throw e;
		}
	}

	// Has no node check; reads the fields in the order sendClassData writes them, replaces
	// qualifier and group with fresh Qualifier objects, and returns this.
	@Override
	public Object receiveClassData() throws Exception {
		
		Logger logger = Logger.getRootLogger();
		
		try {
			
			// Qualifier must be received first.
			this.qualifier = new Qualifier();
			this.qualifier.receiveClassData();
			
			// Group must be received next.
			this.group = new Qualifier();
			this.group.receiveClassData();
			
			// Long must be received next.
			this.id = MpiUtils.receiveLong();
			
			// Date must be received last.
			this.modified = MpiUtils.receiveDate();
			
		}
		catch (Exception e) {
			logger.error ("Problems receiving qualifier groups into node "+MpiUtils.getNode()+"\n"+e);
			throw e;
		}
		return this;
	}
	
	@Override
	public String toString() {
		return "QualifierGroup [id=" + id + ", qualifier="+qualifier+", group=" + group + ", modified="+modified+"]";
	}

	// One row of id, group id, qualifier id and modified. Any "null" text, such as an unset id or
	// date, becomes an empty column.
	@Override
	public String exportRecord() {
		String s = ";";
		return new String(this.id+s+Long.toString(this.group.getId())+s+Long.toString(this.qualifier.getId())+s+this.modified)
				.replace("null", "");
	}

	// Headers in the same order as exportRecord; the group id column is headed qualifiergroupid.
	@Override
	public String exportTitle() {
		String s = ";";
		return new String("id"+s+"qualifiergroupid"+s+"qualifierid"+s+"modified");
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Qualifier getQualifier() {
		return qualifier;
	}

	public void setQualifier(Qualifier qualifier) {
		this.qualifier = qualifier;
	}

	public Qualifier getGroup() {
		return group;
	}

	public void setGroup(Qualifier group) {
		this.group = group;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
