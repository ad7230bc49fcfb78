/*
 * Represents a method record in the methods table of the observationreferences catalog, mapped by
 * JPA, audited by Envers and linked to other method records through a join table. Instances are
 * filled by the constructors or copy, given an id from the shared sequence by createId, and looked
 * up by code through getPersistedRecord. exportRecord and exportTitle flatten them to
 * semicolon-separated text. sendClassData broadcasts them over MPI from node 0, and
 * receiveClassData reads them back. The send and receive methods must keep the same field order,
 * because each side reads the stream by position.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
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
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "methods", catalog = "observationreferences")
public class Method implements ITable {
	private static final long serialVersionUID = 6843077273504920624L;
	
	/**
	 * Not generated by JPA; createId fills it from ODMTableSequencer when it is null or 0.
	 */
	@Id
	@Column(name="objectid")
	protected Long id;
	
	/**
	 * Business key: getPersistedRecord looks records up by this value alone, and the column is
	 * unique and non-null.
	 */
	@Column(name="code", length=250, unique=true, nullable=false)
	protected String code = null;
	
	@Column(columnDefinition="text")
	protected String definition = null;
	
	protected String link = null;
	
	protected String organization = null;
	
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)
	protected Date modified;
	
	/**
	 * Self-reference through observationreferences.methodgroups, with this method in methodid and
	 * each linked method in groupid; it is neither sent nor received over MPI.
	 */
	@ManyToMany
	@JoinTable(name = "observationreferences.methodgroups", joinColumns = {
			@JoinColumn(name = "methodid") }, inverseJoinColumns = {
					@JoinColumn(name = "groupid") })
	protected List<Method> groupMethods = null;

	public Method() {
		
	}
	
	/**
	 * Copies every field but id, so the new record has a null id until createId or setId gives it
	 * one.
	 */
	public Method(Method other) {
		copy(other);
	}
	
	
	public Method(Long id, String code, String definition, String link, String organization, Date modified, List<Method> groupMethods) {
		this(id, code, definition, link, organization, modified);
		this.groupMethods = groupMethods;
	}	
	
	
	public Method(Long id, String code, String definition, String link, String organization, Date modified) {
		
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.link = link;
		this.organization = organization;
		this.modified = modified;
		
	}
	
	

	/**
	 * The cast throws ClassCastException for any other type, and the groupMethods list is shared
	 * by reference rather than duplicated.
	 */
	@Override
	public void copy(Object o) {
		Method obj = (Method) o;
		code = obj.getCode();
		definition = obj.getDefinition();
		link = obj.getLink();
		organization = obj.getOrganization();
		groupMethods = obj.getGroupMethods();
		modified = obj.getModified();
	}
	
	@Override public ITable getPersistedRecord(Session ses, ITable obj) {
		String cls = obj.getClass().getSimpleName();
		Method rec = (Method) obj;
		ITable uniqueObj = null;
		List<ITable> results = null;
		// HQL is built from the runtime simple class name, so a subclass queries its own entity;
		// code is bound as a named parameter.
		String sql = new StringBuilder("FROM ").append(cls).append(" WHERE ").append(
				"code=:code")
									.toString();
		Transaction t = ses.beginTransaction();	
		try {
				results = ses.createQuery(sql).setParameter("code", rec.getCode()).list();
				// Committing here ends the transaction, which only reads, before an empty result
				// returns null; the finally block commits only if the transaction is still active,
				// which after this commit it is not.
				t.commit();
				if (results == null || results.size() == 0)
					return null;	
		} catch (Exception ex) {
			// On failure the transaction is rolled back and the same exception is rethrown to the
			// caller.
			t.rollback();
			throw ex;
		} finally {
			if (t.isActive())
				t.commit();
		}
		
		// When several rows share the code, the first in query order is returned.
		uniqueObj = results.get(0);
		return uniqueObj;
	}
	
	@Override
	public Long createId(Session ses) {
		// A present nonzero id is kept, so calling this twice yields the same id.
		if(getId() == null || getId() == 0) {
			setId(new ODMTableSequencer().getNextId(ses));
		}
		return getId();
	}

	
	@Override
	public String toString() {
		return "Method [id=" + id + ", code=" + code + ", definition=" + definition + ", link=" + link
				+ ", organization=" + organization + ", modified=" + modified + ", groupMethods=" + groupMethods + "]";
	}

	@Override
	public String exportRecord() {
		String sep = ";";
		// Fields are joined by semicolons and the group ids are listed between braces, each
		// followed by a comma; with id 7, trimmed values M1, d, l, X, a null modified and group
		// ids 3 and 4 this builds 7;M1;d;l;X;null;{3,4,;}.
		String record = new String(id + sep + Utils.trim(code) + sep + Utils.trim(definition) + sep
				+ Utils.trim(link) + sep + Utils.trim(organization) + sep + modified);
		 record = record + sep + "{";
		 if (groupMethods != null)
		 	for(Method m: groupMethods)
		 		record = record + m.getId() + ",";
		 record = record + sep + "}";			
		// replace removes every occurrence of null, so a null field becomes empty:
		// 7;M1;d;l;X;null;{3,4,;} becomes 7;M1;d;l;X;;{3,4,;}.
		return record.replace("null", "");
	}
	
	
	@Override
	public String exportTitle() {
		String sep = ";";
		return new String("id" + sep + "code" + sep + "definition" + sep + "link"
				+ sep + "organizsation" + sep + "modified" + "{groupmethodids}");
	}
	
	
	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// only the master node (0) sends
		if( MpiUtils.getNode() > 0 )
			return;
		else {
			// Each value is a separate MPI send, in the order receiveClassData reads them: id,
			// code, definition, link, organization, modified.
			try {
				MpiUtils.sendLong(id);
				MpiUtils.sendString(code);
				MpiUtils.sendString(definition);
				MpiUtils.sendString(link);
				MpiUtils.sendString(organization);
				MpiUtils.sendDate(modified);
				logger.debug("Method data sent to slave nodes.");
			} catch(Exception ex) {
				logger.error("Problems sending logger file type data from node " + 
						MpiUtils.getNode() +
						" to slave nodes");
				throw ex;
			}
		}		

	}
	
	
	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// Reads in the exact order sendClassData writes; groupMethods is left as it was, and
			// this same object is returned.
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			link = MpiUtils.receiveString();
			organization = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch(Exception ex) {
			logger.error("Problems receiving method data into node " + 
						MpiUtils.getNode() +"\n" + ex);
			throw ex;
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

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public List<Method> getGroupMethods() {
		return groupMethods;
	}

	public void setGroupMethods(List<Method> groupMethods) {
		this.groupMethods = groupMethods;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}


	
}
