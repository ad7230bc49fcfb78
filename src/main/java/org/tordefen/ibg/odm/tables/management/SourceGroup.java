/*
 * Maps a source group, identified by a unique code, to an audited table and moves it between the
 * database, other processes and a semicolon-separated text export. The stored copy is looked up by
 * code, not by id, and an id is drawn from a shared sequencer only when none is set. The send and
 * receive methods handle the fields in the same order, so a change to one must be mirrored in the
 * other.
 */
package org.tordefen.ibg.odm.tables.management;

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
@Table(name="importandpublish.sourcegroups")
public class SourceGroup implements ITable {
	
	private static final long serialVersionUID = -4172088554602310133L;

	@Id
	@Column(name="objectid")
	protected Long id;
	
	@Column(name="code",length=250,unique=true,nullable=false)
	protected String code;
	
	@Column(columnDefinition="text")
	protected String definition;
	
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE",nullable=true)
	protected Date modified;
	
	public SourceGroup(){
		super();
	}
	
	public SourceGroup(Long id, String code, String definition, Date modified){
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}
	
	public SourceGroup(SourceGroup o){
		super();
		copy(o);
	}
	
	/**
	 * Overwrites code, definition and modified but leaves this id untouched, and an argument that
	 * is not a SourceGroup fails at the cast with ClassCastException.
	 */
	@Override
	public void copy (Object o){
		SourceGroup other = (SourceGroup)o;
		this.code = other.getCode();
		this.definition = other.getDefinition();
		this.modified = other.getModified();
	}
	
	/**
	 * Queries the entity named by the argument's runtime class for rows whose code equals the
	 * argument's code, and returns the first match or null when there is none.
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable o){
		String tableClass = o.getClass().getSimpleName();
		SourceGroup s = (SourceGroup)o;
		String hql = new StringBuilder("FROM ")
			.append(tableClass)
			.append(" WHERE code=:code").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
			// The empty check comes after the commit, so a miss still ends the transaction before
			// null is returned.
			if (list == null || list.size() == 0) return null;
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
	public Long createId(Session session){
		// A null or zero id counts as unassigned, and any other value is kept, so repeated calls
		// return the same id.
		if (getId() == null || getId() ==0){
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}

	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// Only node 0 sends, and on any higher node this returns at once without sending anything.
		if (MpiUtils.getNode()>0) return;
		try{
			// basic data type
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendDate(this.modified);
			logger.debug("Source groups sent to slave nodes.");
		} catch (Exception e){
			logger.error("Problems sending source groups from node "+MpiUtils.getNode()+" to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception{
		Logger logger = Logger.getRootLogger();
		try{
			// Every field, id included, is replaced from the stream, and the same instance is
			// returned.
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
			return this;
		} catch (Exception e){
			logger.error("Problems receiving source group data into node "+MpiUtils.getNode()+"\n"+e);
			throw e;
		}
	}

	@Override
	public String toString() {
		return "SourceGroup [id=" 
				+ id 
				+ ", code=" 
				+ code
				+ ", definition=" 
				+ definition 
				+ ", modified="
				+ modified 
				+ "]";
	};
	
	@Override
	public String exportRecord(){
		final String s = ";";
		StringBuilder r = new StringBuilder(this.id + s 
				+ Utils.trim(code) + s 
				+ Utils.trim(definition) + s 
				+ this.modified);
		// Every "null" text the concatenation produces is removed, so for example a null id gives
		// a line that starts with the separator.
		return new String(r).replace("null","");
	}
	
	@Override
	public String exportTitle() {
		final String s = ";";
		return new String("id" + s 
				+ "code" + s
				+ "definition" + s 
				+ "modified");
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
