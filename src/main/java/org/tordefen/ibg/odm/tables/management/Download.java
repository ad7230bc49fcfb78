/*
 * Maps one row of the audited downloads table in the importandpublish schema. Each row records who
 * fetched data (user name, email, offering, purpose and institution), how many values were
 * fetched, when the download happened, the start and end timestamps stored with it, and the site
 * and variable involved. Hibernate loads rows through the no-argument constructor, and callers
 * fill new rows through the full constructor or the setters. The ITable methods here are empty or
 * return null or the object itself. No id is generated, nothing is exchanged between nodes and
 * nothing is exported, so callers must supply the id.
 */
package org.tordefen.ibg.odm.tables.management;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "importandpublish.downloads", uniqueConstraints = { @UniqueConstraint(columnNames = { "timestampdownload",
		"siteid", "variableid" }) })
public class Download implements ITable {
	private static final long serialVersionUID = 317579875729909932L;
	// Primary key column objectid. No generator is declared and createId returns null, so set the
	// value through the constructor or setId before saving.
	@Id
	@Column(name = "objectid")
	protected Long id;
	@Column(length = 50, nullable = false)
	protected String username = null;
	@Column(length = 50, nullable = false)
	protected String email = null;
	@Column(length = 50, nullable = false)
	protected String offering = null;
	// These four fields have no @Column, so JPA maps them to same-named columns with default
	// length and nullability. Unlike username, email and offering, they may be left null.
	protected String purpose = null;
	protected String institution = null;
	protected Long numberofdata = null;
	protected Long downloadid = null;
	// The three dates are required columns and are stored together with their time zone.
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
	protected Date timestampdownload;
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
	protected Date timestampfrom;
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
	protected Date timestampto;

	// The Variable is loaded lazily, on first access inside an open session. The MERGE cascade
	// means that merging a Download also merges the Variable it points to. The Site mapping below
	// works the same way.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE })
	@JoinColumn(name = "variableid")
	protected Variable variable;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE })
	@JoinColumn(name = "siteid")
	protected Site site;

	// downloadid comes second, before username. Institution is not a parameter and stays null
	// until setInstitution is called.
	public Download(Long id, Long downloadid, String username, String email, String offering, String purpose, Long numberofdata,
			Date timestampdownload, Date timestampfrom, Date timestampto, Variable variable, Site site) {
		super();
		this.id = id;
		this.downloadid = downloadid;
		this.username = username;
		this.email = email;
		this.offering = offering;
		this.purpose = purpose;
		this.numberofdata = numberofdata;
		this.timestampdownload = timestampdownload;
		this.timestampfrom = timestampfrom;
		this.timestampto = timestampto;
		this.variable = variable;
		this.site = site;
	}

	public Download() {
		super();
	}

	@Override
	public void sendClassData() throws Exception {
		
	}

	@Override
	public Object receiveClassData() throws Exception {
		return this;
	}

	@Override
	public String exportRecord() {
		return null;
	}

	@Override
	public String exportTitle() {
		return null;
	}

	@Override
	public Long createId(Session session) {
		return null;
	}

	@Override
	public void copy(Object obj) {
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable record) {
		return null;
	}

	public Long getDownloadid() {
		return downloadid;
	}

	public void setDownloadid(Long downloadid) {
		this.downloadid = downloadid;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOffering() {
		return offering;
	}

	public void setOffering(String offering) {
		this.offering = offering;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getInstitution() {
		return institution;
	}

	public void setInstitution(String institution) {
		this.institution = institution;
	}

	public Long getNumberofdata() {
		return numberofdata;
	}

	public void setNumberofdata(Long numberofdata) {
		this.numberofdata = numberofdata;
	}

	public Date getTimestampdownload() {
		return timestampdownload;
	}

	public void setTimestampdownload(Date timestampdownload) {
		this.timestampdownload = timestampdownload;
	}

	public Date getTimestampfrom() {
		return timestampfrom;
	}

	public void setTimestampfrom(Date timestampfrom) {
		this.timestampfrom = timestampfrom;
	}

	public Date getTimestampto() {
		return timestampto;
	}

	public void setTimestampto(Date timestampto) {
		this.timestampto = timestampto;
	}

	public Variable getVariable() {
		return variable;
	}

	public void setVariable(Variable variable) {
		this.variable = variable;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

}
