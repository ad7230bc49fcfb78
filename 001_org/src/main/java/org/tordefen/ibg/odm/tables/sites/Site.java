package org.tordefen.ibg.odm.tables.sites;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.IntendedApplication;
import org.tordefen.ibg.odm.tables.cv.KeywordDefinition;
import org.tordefen.ibg.odm.tables.cv.TopicCategory;
import org.tordefen.ibg.odm.tables.metadata.Metadata;
import org.tordefen.ibg.odm.tables.publishing.Project;
import org.tordefen.ibg.odm.tables.publishing.Service;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;

/**
 * This class models the observationreferences.sites ODM table.
 */
@Entity
@Audited
@Table(name = "sites", catalog = "observationreferences")
public class Site implements ITable {

	/**
	 * Builds an empty Site
	 */
	public Site() {
	}

	/**
	 * Copy constructor
	 * 
	 * @param o
	 */
	public Site(Site o) {
		copy(o);
	}

	/**
	 * Builds a new Site.
	 * 
	 * @param id
	 * @param active
	 * @param code
	 * @param definition
	 * @param elevation_m
	 * @param latitude
	 * @param longitude
	 * @param localx
	 * @param localy
	 * @param metadata
	 * @param name
	 * @param posaccuracy_m
	 * @param remarks
	 * @param latlonDatum
	 * @param localProjectionDatum
	 * @param verticalDatum
	 * @param projects
	 * @param services
	 * @param modified
	 */
	public Site(Long id, Boolean active, String code, String definition, Double elevation_m, Double latitude,
			Double longitude, Double localx, Double localy, Metadata metadata, String name, Double posaccuracy_m,
			String remarks, SpatialReference latlonDatum, SpatialReference localProjectionDatum,
			VerticalDatum verticalDatum, List<Project> projects, List<Service> services, Date modified) {
		this.id = id;
		this.active = active;
		this.code = code;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation_m = elevation_m;
		this.localx = localx;
		this.localy = localy;
		this.posaccuracy_m = posaccuracy_m;
		this.latlonDatum = latlonDatum;
		this.metadata = metadata;
		this.verticalDatum = verticalDatum;
		this.localProjectionDatum = localProjectionDatum;
		this.definition = definition;
		this.remarks = remarks;
		this.projects = projects;
		this.services = services;
		this.modified = modified;
	}

	/**
	 * Builds a new Site with foi and geom
	 * 
	 * @param id
	 * @param active
	 * @param code
	 * @param definition
	 * @param elevation_m
	 * @param latitude
	 * @param longitude
	 * @param localx
	 * @param localy
	 * @param metadata
	 * @param name
	 * @param posaccuracy_m
	 * @param remarks
	 * @param latlonDatum
	 * @param localProjectionDatum
	 * @param verticalDatum
	 * @param projects
	 * @param services
	 * @param modified
	 * @param foi
	 * @param geom
	 */
	public Site(Long id, Boolean active, String code, String definition, Double elevation_m, Double latitude,
			Double longitude, Double localx, Double localy, Metadata metadata, String name, Double posaccuracy_m,
			String remarks, SpatialReference latlonDatum, SpatialReference localProjectionDatum,
			VerticalDatum verticalDatum, List<Project> projects, List<Service> services, Date modified, Geometry foi,
			Geometry geom) {
		this(id, active, code, definition, elevation_m, latitude, longitude, localx, localy, metadata, name,
				posaccuracy_m, remarks, latlonDatum, localProjectionDatum, verticalDatum, projects, services, modified);
		this.foi = foi;
		this.geom = geom;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.tordefen.ibg.odm.tables.ITable#copy(java.lang.Object)
	 */
	@Override
	public void copy(Object o) {
		Site source = (Site) o;
		active = source.getActive();
		code = source.getCode();
		definition = source.getDefinition();
		name = source.getName();
		latitude = source.getLatitude();
		longitude = source.getLongitude();
		elevation_m = source.getElevation_m();
		localx = source.getLocalx();
		localy = source.getLocaly();
		posaccuracy_m = source.getPosaccuracy_m();
		latlonDatum = source.getLatlonDatum();
		metadata = source.getMetadata();
		verticalDatum = source.getVerticalDatum();
		localProjectionDatum = source.getLocalProjectionDatum();
		remarks = source.getRemarks();
		projects = source.getProjects();
		services = source.getServices();
		documentationlink = source.getDocumentationlink();
		keywords = source.getKeywords();
		topicCategories = source.getTopicCategories();
		intendedApplications = source.getIntendedApplications();
		foi = source.getFoi();
		geom = source.getGeom();
		modified = source.getModified();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.tordefen.ibg.odm.tables.ITable#getPersistedRecord(Session, ITable)
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		Site s = (Site) o;
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code").toString();
		List<ITable> list = null;

		Transaction tx = session.beginTransaction();
		try {

			// Look up the record by its code
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();

			// Check if there is a match
			if (list == null || list.size() == 0) {
				return null;
			}

		} catch (Exception e) {

			tx.rollback();

		} finally {
			// make sure to commit if not commited
			if (tx.isActive()) {
				tx.commit();
			}
		}
		return list.get(0);
	}

	/**
	 * Assign an id for this object
	 * 
	 * @param session
	 * 
	 * @return The Id
	 */
	@Override
	public Long createId(Session session) {

		if (getId() == null || getId() == 0) {
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.tordefen.ibg.odm.tables.ITable#sendClassData()
	 */
	@Override
	public void sendClassData() throws Exception {

		if (MpiUtils.getNode() > 0) {
			return;
		}
		try {

			if (this.latlonDatum == null) {
				new SpatialReference().sendClassData();
			} else {
				this.latlonDatum.sendClassData();
			}
			if (this.metadata == null) {
				new Metadata().sendClassData();
			} else {
				this.metadata.sendClassData();
			}
			if (this.verticalDatum == null) {
				new VerticalDatum().sendClassData();
			} else {
				this.verticalDatum.sendClassData();
			}
			if (this.localProjectionDatum == null) {
				new SpatialReference().sendClassData();
			} else {
				this.localProjectionDatum.sendClassData();
			}

			if (this.projects != null) {
				MpiUtils.sendInteger(this.projects.size());
				for (Project p : this.projects) {
					p.sendClassData();
				}
			} else {
				MpiUtils.sendInteger(0);
			}
			if (this.services != null) {
				MpiUtils.sendInteger(this.services.size());
				for (Service service : this.services) {
					service.sendClassData();
				}
			} else {
				MpiUtils.sendInteger(0);
			}

			MpiUtils.sendLong(this.id);
			MpiUtils.sendBoolean(this.active);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.name);
			MpiUtils.sendDouble(this.latitude);
			MpiUtils.sendDouble(this.longitude);
			MpiUtils.sendDouble(this.elevation_m);
			MpiUtils.sendDouble(this.localx);
			MpiUtils.sendDouble(this.localy);
			MpiUtils.sendDouble(this.posaccuracy_m);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendString(this.remarks);
			MpiUtils.sendDate(modified);

			Logger.getRootLogger()
					.debug(new StringBuilder("Data from class ").append(getClass().getSimpleName())
							.append(" sent to slave nodes.").toString());
		} catch (Exception e) {
			Logger.getRootLogger().error(new StringBuilder("Problems sending data from class ")
					.append(this.getClass().getSimpleName()).append(" from node ").append(MpiUtils.getNode())
					.append(" to slave nodes").toString());
			throw e;
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.tordefen.ibg.odm.tables.ITable#receiveClassData()
	 */
	@Override
	public Object receiveClassData() throws Exception {
		try {

			this.latlonDatum = new SpatialReference();
			this.latlonDatum.receiveClassData();
			this.metadata = new Metadata();
			this.metadata.receiveClassData();

			this.verticalDatum = new VerticalDatum();
			this.verticalDatum.receiveClassData();

			this.localProjectionDatum = new SpatialReference();
			this.localProjectionDatum.receiveClassData();

			int arrayLength = MpiUtils.receiveInteger();
			this.projects = new ArrayList<Project>();
			for (int row = 0; row < arrayLength; row++) {
				Project p = new Project();
				p.receiveClassData();
				this.projects.add(p);
			}
			arrayLength = MpiUtils.receiveInteger();
			this.services = new ArrayList<Service>();
			for (int row = 0; row < arrayLength; row++) {
				Service s = new Service();
				s.receiveClassData();
				this.services.add(s);
			}
			arrayLength = MpiUtils.receiveInteger();

			this.id = MpiUtils.receiveLong();
			this.active = MpiUtils.receiveBoolean();
			this.code = MpiUtils.receiveString();
			this.name = MpiUtils.receiveString();
			this.latitude = MpiUtils.receiveDouble();
			this.longitude = MpiUtils.receiveDouble();
			this.elevation_m = MpiUtils.receiveDouble();
			this.localx = MpiUtils.receiveDouble();
			this.localy = MpiUtils.receiveDouble();
			this.posaccuracy_m = MpiUtils.receiveDouble();
			this.definition = MpiUtils.receiveString();
			this.remarks = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
			return this;
		} catch (Exception e) {
			Logger.getRootLogger().error(new StringBuilder("Problems receiving data from class ")
					.append(this.getClass().getSimpleName()).append(" into node ").append(MpiUtils.getNode())
					.append("\n").append(e).toString());
			throw e;
		}
	}

	/**
	 * To String.
	 */
	@Override
	public String toString() {
		return new StringBuilder("Site [foi=").append(foi).append(", geom=").append(geom).append(", id=").append(id)
				.append(", code=").append(code).append(", name=").append(name).append(", latitude=").append(latitude)
				.append(", longitude=").append(longitude).append(", elevation_m=").append(elevation_m)
				.append(", localx=").append(localx).append(", localy=").append(localy).append(", posaccuracy_m=")
				.append(posaccuracy_m).append(", active=").append(active).append(", latlonDatum=").append(latlonDatum)
				.append(", metadata=").append(metadata).append(", verticalDatum=").append(verticalDatum)
				.append(", localProjectionDatum=").append(localProjectionDatum).append(", definition=")
				.append(definition).append(", remarks=").append(remarks).append(", modified=").append(modified)
				.append(", projects=").append(projects).append(", services=").append(services).append("]").toString();
	}

	@Override
	public String exportRecord() {
		String s = ";";
		String loc = "";
		String lat = "";
		String vert = "";
		String foi = "";
		String geom = "";
		try {
			loc = Long.toString(this.localProjectionDatum.getId());
		} catch (Exception e) {
		}
		try {
			lat = Long.toString(this.latlonDatum.getId());
		} catch (Exception e) {
		}
		try {
			vert = Long.toString(this.verticalDatum.getId());
		} catch (Exception e) {
		}
		try {
			vert = Long.toString(this.verticalDatum.getId());
		} catch (Exception e) {
		}
		try {
			vert = Long.toString(this.verticalDatum.getId());
		} catch (Exception e) {
		}
		try {
			foi = this.foi.toText();
		} catch (Exception e) {
		}
		try {
			geom = this.geom.toText();
		} catch (Exception e) {
		}
		String r = new String(new StringBuilder("").append(this.id).append(s).append(this.active).append(s)
				.append(Utils.trim(this.code)).append(s).append(Utils.trim(this.definition)).append(s)
				.append(this.elevation_m).append(s).append(this.latitude).append(s).append(this.longitude).append(s)
				.append(this.localx).append(s).append(this.localy).append(s).append(this.metadata.getId()).append(s)
				.append(Utils.trim(this.name)).append(s).append(this.posaccuracy_m).append(s)
				.append(Utils.trim(this.remarks)).append(s).append(lat).append(s).append(loc).append(s).append(vert)
				.append(s).append(foi).append(s).append(geom).append(s).append(this.modified).toString());

		r += s + "{";
		for (Project project : this.projects) {
			r += project.getId() + ",";
		}
		r += "}" + s + "{";
		for (Service service : this.services) {
			r += service.getId() + ",";
		}
		r += "}";
		return r.replace("null", "");

	}

	@Override
	public String exportTitle() {

		String s = ";";
		return new String(new StringBuilder("id").append(s).append("active").append(s).append("code").append(s)
				.append("definition").append(s).append("elevation_m").append(s).append("latitude").append(s)
				.append("latlondatumid").append(s).append("localprojectiondatumid").append(s).append("localx").append(s)
				.append("localy").append(s).append("longitude").append(s).append("metadataid").append(s).append("name")
				.append(s).append("posaccuracy_m").append(s).append("remarks").append(s).append("verticaldatumid")
				.append(s).append("foi").append(s).append("geom").append(s).append("modified").append(s)
				.append("{projectids}").append(s).append("{serviceids}").toString());
	}

	@Type(type = "org.hibernatespatial.GeometryUserType")
	protected Geometry foi;
	@Type(type = "org.hibernatespatial.GeometryUserType")
	protected Geometry geom;

	/**
	 * @return the foi
	 */
	public Geometry getFoi() {
		return foi;
	}

	/**
	 * @param foi the foi to set
	 */
	public void setFoi(Geometry foi) {
		this.foi = foi;
	}

	/**
	 * @return the geom
	 */
	public Geometry getGeom() {
		return geom;
	}

	/**
	 * @param geom the geom to set
	 */
	public void setGeom(Geometry geom) {
		this.geom = geom;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Id
	@Column(name = "objectid")
	protected Long id;

	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code = null;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	protected String name;
	protected Double latitude;
	protected Double longitude;
	protected Double elevation_m;
	protected Double localx;
	protected Double localy;
	protected Double posaccuracy_m;

	private Boolean active = true;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.SAVE_UPDATE)
	@JoinColumn(name = "latlondatumid", nullable = false)
	protected SpatialReference latlonDatum;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.SAVE_UPDATE)
	@JoinColumn(name = "metadataid", nullable = false)
	protected Metadata metadata;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.SAVE_UPDATE)
	@JoinColumn(name = "verticaldatumid")
	protected VerticalDatum verticalDatum;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "localprojectiondatumid")
	protected SpatialReference localProjectionDatum;
	@Column(columnDefinition = "text")
	protected String definition;
	@Column(columnDefinition = "text")
	protected String remarks;
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;
	@ManyToMany
	@JoinTable(name = "sitesprojects", catalog = "importandpublish", joinColumns = { @JoinColumn(name = "siteid") }, inverseJoinColumns = {
			@JoinColumn(name = "projectid") })
	protected List<Project> projects = null;
	@ManyToMany
	@JoinTable(name = "siteservices", catalog = "importandpublish", joinColumns = { @JoinColumn(name = "siteid") }, inverseJoinColumns = {
			@JoinColumn(name = "serviceid") })
	protected List<Service> services = null;

	@Column(length = 250, unique = false, nullable = true)
	protected String documentationlink = null;
	@ManyToMany(fetch = FetchType.LAZY) 
	@JoinTable ( 
			name ="sitekeywords",catalog = "observationreferences",
			joinColumns = {@JoinColumn(name ="siteid")},
			inverseJoinColumns = {@JoinColumn(name ="keyworddefinitionid")}
	)
	protected List<KeywordDefinition> keywords = null;
	@ManyToMany(fetch = FetchType.LAZY) 
	@JoinTable ( 
			name ="sitetopiccategories",catalog = "observationreferences",
			joinColumns = {@JoinColumn(name ="siteid")},
			inverseJoinColumns = {@JoinColumn(name ="topiccategoryid")}
	)
	protected List<TopicCategory> topicCategories = null;
	@ManyToMany(fetch = FetchType.LAZY ) 
	@JoinTable ( 
			name ="siteintendedapplications",catalog = "observationreferences",
			joinColumns = {@JoinColumn(name ="siteid")},
			inverseJoinColumns = {@JoinColumn(name ="applicationid")}
	)
	protected List<IntendedApplication> intendedApplications = null;

	public String getDocumentationlink() {
		return documentationlink;
	}

	public void setDocumentationlink(String documentationlink) {
		this.documentationlink = documentationlink;
	}

	public List<KeywordDefinition> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<KeywordDefinition> keywords) {
		this.keywords = keywords;
	}

	public List<TopicCategory> getTopicCategories() {
		return topicCategories;
	}

	public void setTopicCategories(List<TopicCategory> topicCategories) {
		this.topicCategories = topicCategories;
	}

	public List<IntendedApplication> getIntendedApplications() {
		return intendedApplications;
	}

	public void setIntendedApplications(List<IntendedApplication> intendedApplications) {
		this.intendedApplications = intendedApplications;
	}

	/** Gets localx */
	public Double getLocalx() {
		return this.localx;
	}

	/** Sets localx */
	public void setLocalx(Double localx) {
		this.localx = localx;
	}

	/** Gets name */
	public String getName() {
		return this.name;
	}

	/** Sets name */
	public void setName(String name) {
		this.name = name;
	}

	/** Gets localy */
	public Double getLocaly() {
		return this.localy;
	}

	/** Sets localy */
	public void setLocaly(Double localy) {
		this.localy = localy;
	}

	/** Gets elevation_m */
	public Double getElevation_m() {
		return this.elevation_m;
	}

	/** Sets elevation_m */
	public void setElevation_m(Double elevation_m) {
		this.elevation_m = elevation_m;
	}

	/** Gets posaccuracy_m */
	public Double getPosaccuracy_m() {
		return this.posaccuracy_m;
	}

	/** Sets posaccuracy_m */
	public void setPosaccuracy_m(Double posaccuracy_m) {
		this.posaccuracy_m = posaccuracy_m;
	}

	/** Gets active */
	public Boolean getActive() {
		return this.active;
	}

	/** Sets active */
	public void setActive(Boolean active) {
		this.active = active;
	}

	/** Gets latlonDatum */
	public SpatialReference getLatlonDatum() {
		return this.latlonDatum;
	}

	/** Sets latlonDatum */
	public void setLatlonDatum(SpatialReference latlonDatum) {
		this.latlonDatum = latlonDatum;
	}

	/** Gets metadata */
	public Metadata getMetadata() {
		return this.metadata;
	}

	/** Sets metadata */
	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	/** Gets verticalDatum */
	public VerticalDatum getVerticalDatum() {
		return this.verticalDatum;
	}

	/** Sets verticalDatum */
	public void setVerticalDatum(VerticalDatum verticalDatum) {
		this.verticalDatum = verticalDatum;
	}

	/** Gets localProjectionDatum */
	public SpatialReference getLocalProjectionDatum() {
		return this.localProjectionDatum;
	}

	/** Sets localProjectionDatum */
	public void setLocalProjectionDatum(SpatialReference localProjectionDatum) {
		this.localProjectionDatum = localProjectionDatum;
	}

	/** Gets longitude */
	public Double getLongitude() {
		return this.longitude;
	}

	/** Sets longitude */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/** Gets definition */
	public String getDefinition() {
		return this.definition;
	}

	/** Sets definition */
	public void setDefinition(String definition) {
		this.definition = definition;
	}

	/** Gets latitude */
	public Double getLatitude() {
		return this.latitude;
	}

	/** Sets latitude */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/** Gets remarks */
	public String getRemarks() {
		return this.remarks;
	}

	/** Sets remarks */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/** Gets modified */
	public Date getModified() {
		return this.modified;
	}

	/** Sets modified */
	public void setModified(Date modified) {
		this.modified = modified;
	}

	/** Gets projects */
	public List<Project> getProjects() {
		return this.projects;
	}

	/** Sets projects */
	public void setProjects(List<Project> projects) {
		this.projects = projects;
	}

	/** Gets services */
	public List<Service> getServices() {
		return this.services;
	}

	/** Sets services */
	public void setServices(List<Service> services) {
		this.services = services;
	}

	private static final long serialVersionUID = -6069488407654321558L;

}
