/*
 * Maps one row of the projects table as an audited Hibernate entity, and also carries that row
 * between MPI nodes and into semicolon-delimited export. Node 0 pushes a project with
 * sendClassData, which writes its Source first and then its own fields. Every other node calls
 * receiveClassData, which must read the same values in the same order. getPersistedRecord looks up
 * an existing row by code and abbreviation in its own transaction. createId draws an id from
 * ODMTableSequencer only when none is set, and exportRecord and exportTitle produce matching
 * column lists.
 */
package org.tordefen.ibg.odm.tables.publishing;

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
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.management.Source;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

/**
 * The Projects table holds information regarding the registered projects.
 */
@Audited
@Entity
@Table(name = "projects", catalog = "importandpublish")
public class Project implements ITable {

	private static final long serialVersionUID = 2729925483765407272L;
	/**
	 * The objectid key has no generator annotation, so createId or the caller must fill it before
	 * the entity is saved.
	 */
	@Id
	@Column(name = "objectid")	
	protected Long id;
	@Column(name = "code", length=250, unique=true, nullable = false)
	protected String code = null; // maxlen=250, unique
	@Column(unique=true, nullable = false)
	protected String abbreviation = null;
	@Column(columnDefinition="text")	
	protected String definition = null;
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE")	
	protected Date projectstart = null;
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE")	
	protected Date projectend = null;
	@Column(columnDefinition="text")	
	protected String fundedby = null;
	@Column(columnDefinition="text")	
	protected String partners = null;
	/**
	 * The owning Source is loaded lazily and merges cascade to it; the join column is declared
	 * non-null, so a source must be set before saving.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "sourceid", nullable = false)	
	protected Source source = null;
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable = true)	
	protected Date modified = null;
	
	public Project() {};
	
	/**
	 * The dates are passed as projectend before projectstart, so positional callers must keep that
	 * order.
	 */
	public Project(Long id, String code, String definition, String fundedby, String abbreviation, String partners, Date projectend, Date projectstart, Source source, Date modified) {
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.abbreviation = abbreviation;
		this.projectstart = projectstart;
		this.projectend = projectend;
		this.fundedby = fundedby;
		this.partners = partners;
		this.source = source;
		this.modified = modified;
	}
	
	/**
	 * Copies another project's field values but not its id, so the new instance needs createId or
	 * setId before it can be saved.
	 */
	public Project(Project entity) {
		copy(entity);
	}
	
	@Override
	public void copy(Object o) {
		Project entity = (Project) o;
		this.code = entity.getCode();
		this.definition = entity.getDefinition();
		this.abbreviation = entity.getAbbreviation();
		this.projectstart = entity.getProjectstart();
		this.projectend = entity.getProjectend();
		this.fundedby = entity.getFundedby();
		this.partners = entity.getPartners();
		this.source = entity.getSource();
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
		// The entity name comes from the argument's runtime class, so a Project yields "FROM
		// Project WHERE code=:code AND abbreviation=:abbreviation".
		String entClass = entity.getClass().getSimpleName();
		Project ent = (Project) entity;
		String query = new StringBuilder().append("FROM ")
				.append(entClass).append(" WHERE ").append("code").append("=:code")
				.append(" AND ").append("abbreviation").append("=:abbreviation")
				.toString();
		List<ITable> list = null;
		Transaction t = null;
		// The lookup runs in its own transaction on the given session: it commits on success, and
		// on any exception it rolls back and rethrows.
		t = session.beginTransaction();
		try {
			list = session.createQuery(query)
					.setParameter("code", ent.getCode())
					.setParameter("abbreviation", ent.getAbbreviation())
					.list();
			t.commit();
			// An empty result returns null here; the finally block still runs but finds the
			// transaction already committed and inactive.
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
		// Both columns are declared unique, so at most one row can match the pair, and this
		// returns that row.
		return list.get(0);
	}
	
	@Override
	public Long createId(Session session) {
		// Null and 0 both count as unassigned: an id of 0 is replaced by the next sequencer value,
		// while an id such as 42 is kept and returned unchanged.
		if (getId()==null || getId() == 0L) {
			ODMTableSequencer seq = new ODMTableSequencer();
			setId(seq.getNextId(session));
		}
		return getId();
	}
	
	@Override
	public void sendClassData() throws Exception {    	
		Logger logger = Logger.getRootLogger();
    	// Only node 0 sends; any node with a higher number returns at once and is expected to call
    	// receiveClassData instead.
    	if (MpiUtils.getNode()>0) return;
    	try {
    		// A null source is sent as an empty Source because the receiver always reads a Source
    		// first; this keeps both sides at the same position in the stream.
    		if (source==null)
    			(new Source()).sendClassData();
    		else
    			source.sendClassData();
    		// These nine values must stay in exactly the order that receiveClassData reads them,
    		// because the stream has no field markers.
    		MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.abbreviation);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendString(this.fundedby);
			MpiUtils.sendString(this.partners);
			MpiUtils.sendDate(this.projectstart);
			MpiUtils.sendDate(this.projectend);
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
    		// A fresh Source is always built and read before the project fields, mirroring the
    		// send order; a project sent with a null source arrives with a constructed Source
    		// filled from the stream.
    		source = new Source();
    		source.receiveClassData();    		
    		this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.abbreviation = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.fundedby = MpiUtils.receiveString();
			this.partners = MpiUtils.receiveString();		
			this.projectstart = MpiUtils.receiveDate();
			this.projectend = MpiUtils.receiveDate();
			this.modified = MpiUtils.receiveDate();    		   		
    	}catch(Exception e) {
    		logger.error(new StringBuilder().append("Problems receiving data from class ").append(this.getClass().getSimpleName()).append(" into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
    		throw e;
    	}
    	return this;
    }

	@Override
	public String toString() {
		return "Project [id=" + id + ", code=" + code + ", abbreviation="
				+ abbreviation + ", definition=" + definition
				+ ", projectstart=" + projectstart + ", projectend="
				+ projectend + ", fundedby=" + fundedby
				+ ", partners=" + partners + ", source=" + source + ", modified="
				+ modified + "]";
	}

	@Override
	public String exportRecord() {
		String delim = ";";
		// The columns follow exportTitle's order. Dates print through Date.toString, and the
		// sourceid column calls source.getId(), so source must be non-null here.
		String record = new String(this.id + delim +
				Utils.trim(this.code) + delim +
				Utils.trim(this.definition) + delim +
				Utils.trim(this.fundedby) + delim +
				Utils.trim(this.abbreviation) + delim +
				Utils.trim(this.partners) + delim +
				this.projectend + delim +
				this.projectstart + delim +
				this.source.getId() + delim +
				this.modified);
		// Blanks only fields that are exactly null: the lookarounds require a ';' or a string edge
		// on both sides, so "7;null;x" becomes "7;;x" while a definition containing "nullable" is
		// kept.
		record = record.replaceAll("(?<![^;])null(?![^;])", "");
		return record;
	}
	
	@Override
	public String exportTitle() {
		String delim = ";";
		// The column names match exportRecord's order, including projectend before projectstart.
		String title = new String("id" + delim + "code" + delim +
				"definition" + delim + "fundedby" +	delim + 
				"abbreviation" + delim + "partners" +delim + "projectend" + delim + 
				"projectstart" + delim + "sourceid" + delim + 
				"modified");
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

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public Date getProjectstart() {
		return projectstart;
	}

	public void setProjectstart(Date projectstart) {
		this.projectstart = projectstart;
	}

	public Date getProjectend() {
		return projectend;
	}

	public void setProjectend(Date projectend) {
		this.projectend = projectend;
	}

	public String getFundedby() {
		return fundedby;
	}

	public void setFundedby(String fundedby) {
		this.fundedby = fundedby;
	}

	public String getPartners() {
		return partners;
	}

	public void setPartners(String partners) {
		this.partners = partners;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
