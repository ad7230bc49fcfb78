/*
 * Maps a row of projectpolicies that links a project, a cooperating project and a
 * SecurityClassifier, and moves that row between MPI nodes and into delimited export. On node 0,
 * sendClassData writes both projects and the classifier through their own sendClassData before its
 * id and modified date. receiveClassData rebuilds each referenced object in that same order.
 * getPersistedRecord returns null for any input, so no row is found by content here. Ids come from
 * ODMTableSequencer through createId.
 */
package org.tordefen.ibg.odm.tables.publishing;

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
import org.hibernate.envers.Audited;

/**
 * This table links a project with a cooperating project and the security
 * classifier that applies between them.
 */
@Entity
@Audited
@Table(name = "projectpolicies", catalog = "importandpublish")
public class ProjectPolicy implements ITable {

	private static final long serialVersionUID = 1L;
	@Id
	@Column(name = "objectid")	
	private Long id;
	/**
	 * Both project links point at the projects table through separate join columns, and neither is
	 * declared non-null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "projectid")
	private Project project;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "cooperatingprojectid")
	private Project cooperatingProject; // FK to projects
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "securityclassifier")
	private SecurityClassifier securityClassifier;
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified = null;
	
	/**
	 * The cooperating project comes before the project in this parameter list, the same order
	 * exportRecord writes them.
	 */
	public ProjectPolicy(Long id, Project cooperatingProject, Project project,
			SecurityClassifier securityClassifier, Date modified) {
		this.id = id;
		this.project = project;
		this.cooperatingProject = cooperatingProject;
		this.securityClassifier = securityClassifier;
		this.modified = modified;
	}
	
	public ProjectPolicy() {}

	/**
	 * Copies the three references and the modified date but not the id, which must be assigned
	 * before saving.
	 */
	public ProjectPolicy(ProjectPolicy entity) {
		copy(entity);
	}

	@Override
	public void copy(Object o) {
		ProjectPolicy entity = (ProjectPolicy) o;
		this.project = entity.getProject();
		this.cooperatingProject = entity.getCooperatingProject();
		this.securityClassifier = entity.getSecurityClassifier();
		this.modified = entity.getModified();
	}
	
	@Override
	public Long createId(Session session) {
		if (getId()==null || getId() == 0L) {
			ODMTableSequencer seq = new ODMTableSequencer();
			setId(seq.getNextId(session));
		}
		return getId();
	}
	
	@Override
	public void sendClassData() throws Exception {    	
		Logger logger = Logger.getRootLogger();
    	// Only node 0 sends; every higher-numbered node returns immediately and receives instead.
    	if (MpiUtils.getNode()>0) return;
    	try {
    		// Each null reference is sent as an empty instance, because the receiver always reads
    		// three nested objects in the order project, cooperatingProject, securityClassifier;
    		// changing either side's order would misalign the stream.
    		if (project==null)
    			(new Project()).sendClassData();
    		else
    			this.project.sendClassData();
    		if (cooperatingProject==null)
    			(new Project()).sendClassData();
    		else
    			this.cooperatingProject.sendClassData();
    		if (securityClassifier==null)
    			(new SecurityClassifier()).sendClassData();
    		else
    			this.securityClassifier.sendClassData();
    		MpiUtils.sendLong(this.id);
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
    		// Every reference is rebuilt as a new object, so a null sent as an empty instance
    		// arrives as a non-null object holding the streamed values.
    		this.project = new Project();
    		this.project.receiveClassData();
    		this.cooperatingProject = new Project();
    		this.cooperatingProject.receiveClassData();
    		this.securityClassifier = new SecurityClassifier();
    		this.securityClassifier.receiveClassData();
    		this.id = MpiUtils.receiveLong();
    		this.modified = MpiUtils.receiveDate();
    	}catch(Exception e) {
    		logger.error(new StringBuilder().append("Problems receiving data from class ").append(this.getClass().getSimpleName()).append(" into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
    		throw e;
    	}
    	return this;
    }
	
	@Override
	public String exportRecord() {
		String delim = ";";
		// Each reference is null-checked before getId, so a missing link becomes the text null and
		// then an empty column.
		String tmp = new String(this.id + delim +
				(this.cooperatingProject == null ? null : this.cooperatingProject.getId()) + delim +
				(this.project == null ? null : this.project.getId()) + delim +
				(this.securityClassifier == null ? null : this.securityClassifier.getId()) + delim +
				this.modified);
		// Removes every literal "null" text, so id 3 with only project 12 set exports as
		// "3;;12;;".
		tmp = tmp.replace("null","");
		return tmp;
	}

	@Override
	public String exportTitle() {
		String delim = ";";
		String title = new String("id" + delim + "cooperatingprojectid" +
				delim + "projectid" + delim + "securityclassifierid" +
				delim + "modified");
		return title;
	}

	@Override
	public String toString() {
		return "ProjectPolicy [id=" + id + ", project=" + project
				+ ", cooperatingProject=" + cooperatingProject
				+ ", securityClassifier=" + securityClassifier + ", modified="
				+ modified + "]";
	}

	@Override
	public ITable getPersistedRecord(Session s, ITable entity) {
		return null;
	}

	@Override
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Project getProject() {
		return project;
	}
	
	public void setProject(Project project) {
		this.project = project;
	}
	
	public Project getCooperatingProject() {
		return cooperatingProject;
	}
	
	public void setCooperatingProject(Project cooperatingProject) {
		this.cooperatingProject = cooperatingProject;
	}
	
	public SecurityClassifier getSecurityClassifier() {
		return securityClassifier;
	}
	
	public void setSecurityClassifier(SecurityClassifier accessClassifier) {
		this.securityClassifier = accessClassifier;
	}
	
	public Date getModified() {
		return modified;
	}
	
	public void setModified(Date modified) {
		this.modified = modified;
	}
}
