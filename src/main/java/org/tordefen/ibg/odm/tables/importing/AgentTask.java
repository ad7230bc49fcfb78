/*
 * Stores an agent task identified by a unique code, together with the Agents it invokes through
 * the importandpublish.agenttaskagents join table, and moves it between cluster nodes.
 * getPersistedRecord finds an existing row by code. createId assigns a sequence id only when none
 * is set. sendClassData and receiveClassData must stay in step: the agent count and each agent go
 * first, then id, code, definition, enabled and modified. exportRecord and exportTitle give
 * matching semicolon-separated columns, with the agent ids gathered in braces.
 */
package org.tordefen.ibg.odm.tables.importing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table (name="agenttasks", catalog="importandpublish")
public class AgentTask implements ITable{
	
	private static final long serialVersionUID = -2730906958329235300L;
	
	/**
	 * Unique identifier for the table
	 */
	@Id
	@Column (name="objectid")
	protected Long    id;

	/**
	 * Unique code identifying the agent task
	 */
	@Column (name="code", length=250, unique=true, nullable=false)
	protected String  code;
	
	/**
	 * V: Definition description of the agent task.
	 */
	@Column(columnDefinition="text")
	protected		String		definition;
	
	/**
	 * V: true = task is enabled for execution; false=not
	 */
	@Column(columnDefinition="boolean default true")
	protected		Boolean		enabled;
	
	/**
	 * Agents invoked by this agent task
	 */
	@ManyToMany
    @JoinTable(name  = "importandpublish.agenttaskagents",
               joinColumns        = @JoinColumn(name = "agenttaskid"),
               inverseJoinColumns = @JoinColumn(name = "agentidid"))
	protected List<Agent> agentList = null;

	/**
	 * V: Date value was modified.
	 */
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)
	protected	Date		modified; // Last date modified.

	public AgentTask(Long id, String code, String definition, Boolean enabled, Date modified, List<Agent> agentList) {
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.enabled = enabled;
		this.modified = modified;
		this.agentList = agentList;
	}

	public AgentTask() {
		super();
	}
	
	// Copy constructor; id stays null because copy leaves it out.
	public AgentTask (AgentTask o) {
		super();
		copy(o);
	}

	// Keeps a non-zero id; only a null or 0 id is replaced by the next ODMTableSequencer value.
	@Override
	public Long createId (Session session) {
		if (this.getId()==null || this.getId()==0L)
			this.setId(new ODMTableSequencer().getNextId(session));
		return this.getId();
	}

	// Copies every field except id. agentList is assigned the same list object, so both tasks see
	// later changes made to it.
	@Override
	public void copy(Object o) {
		AgentTask a = (AgentTask)o;
		this.code = a.getCode();
		this.definition = a.getDefinition();
		this.enabled = a.getEnabled();
		this.modified = a.getModified();
		this.agentList = a.getAgentList();
	}

	// Looks up a stored row whose code equals o's code, bound as a query parameter, and returns
	// the first match or null when there is none. The query runs in its own transaction, which is
	// rolled back on failure before the exception is rethrown.
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		AgentTask s = (AgentTask)o;
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {

			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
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

	@Override
	public void sendClassData() throws Exception {
		// Only the master node (0) sends
		if (MpiUtils.getNode()>0) 
			return;
		
		// The agent count is sent before the agents so the receiver knows how many Agent records
		// to read; a null list is sent as count 0.
		if (this.agentList!=null) {
			MpiUtils.sendInteger(this.agentList.size());
			for (Agent a : agentList)
				a.sendClassData();
		}
		else 
			MpiUtils.sendInteger(0);

		// Long must be sent next.
		MpiUtils.sendLong(this.id);
		
		// String must be sent next.
		MpiUtils.sendString(this.code);
		
		// String must be sent next.
		MpiUtils.sendString(this.definition);
		
		// Boolean must be sent next.
		MpiUtils.sendBoolean(this.enabled);
		
		// Date must be sent last.
		MpiUtils.sendDate(this.modified);
	}

	@Override
	public Object receiveClassData() throws Exception {
		// Reads the count written by sendClassData, then that many Agents. The list is always
		// rebuilt, so a count of 0 yields an empty list rather than null.
		int arrayLength = MpiUtils.receiveInteger();
		this.agentList = new ArrayList<Agent>();
		for (int row=0;row<arrayLength;row++) {
			Agent a = new Agent(); 
			a.receiveClassData();
			this.agentList.add(a);
		}
		// Long must be received next.
		this.id = MpiUtils.receiveLong();
		
		// String must be received next.
		this.code = MpiUtils.receiveString();
		
		// String must be received next.
		this.definition = MpiUtils.receiveString();
		
		// Boolean must be received next.
		this.enabled = MpiUtils.receiveBoolean();
		
		// Date must be received last.
		this.modified = MpiUtils.receiveDate();
		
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

	public List<Agent> getAgentList() {
		return agentList;
	}
	public void setAgentList(List<Agent> agentList) {
		this.agentList = agentList;
	}

	@Override
	public String toString() {
		return "AgentTask [id=" + id + ", code=" + code + ", definition=" + definition + ", enabled=" + enabled+", agentList=" + agentList + ", modified=" + modified
				+ "]";
	}

	@Override
	public String exportRecord() {
		String s = ";";
		String r = new String(this.id+s+Utils.trim(this.code)+s+Utils.trim(this.definition)+s+this.enabled+s+this.modified);
		// Append list of agent ids
		r += s+"{";
		// Each agent id is followed by a comma inside the braces: agents 3 and 7 give {3,7,}, and
		// a null or empty list gives {}.
		if (agentList != null)
			for (Agent k : agentList)
				r += k.getId()+",";
		r += "}";
		// Null fields print as "null" and become a space here. Newlines, such as those inside
		// definition, are stripped so the record stays on one line.
		return r.replace("null", " ").replace("\n", "");
	}

	@Override
	public String exportTitle() {
		String s = ";";
		// Headers in exportRecord's order; the last column holds the braced list of agent ids.
		return new String("id"+s+"code"+s+"definition"+s+"enabled"+s+"modified"+s+"{agentids}");
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
