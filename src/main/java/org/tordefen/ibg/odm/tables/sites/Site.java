/*
 * Maps a row of the sites table to a Hibernate entity whose changes are audited by Envers, and
 * moves it through three channels: the database, an MPI link between nodes, and a
 * semicolon-separated text export. getPersistedRecord finds a stored row by its unique code, and
 * createId assigns a sequence id only when none is set. sendClassData on node 0 and
 * receiveClassData on the other nodes must write and read the referenced datums, the metadata, the
 * five linked lists and then the scalar fields in exactly the same order. exportTitle gives the
 * header whose columns line up with each line from exportRecord.
 */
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
 * persistent class for the site table used to store and handle site information
 */
@Entity
@Audited
@Table(name = "sites",catalog = "observationreferences")
public class Site implements ITable {
private static final long serialVersionUID = -6069488407654321558L;
	
	/**
	 * Feature-of-interest geometry, stored through the hibernate-spatial user type; it is exported
	 * as WKT text but is not sent over MPI.
	 */
	@Type(type = "org.hibernatespatial.GeometryUserType")
	protected Geometry foi;  
	/**
	 * Second geometry column, mapped the same way as foi; it is likewise exported but not
	 * transmitted to other nodes.
	 */
	@Type(type = "org.hibernatespatial.GeometryUserType")
	protected Geometry geom; 
	/**
	 * Primary key with no generator annotation, so it must be set before saving, normally through
	 * createId.
	 */
	@Id 
	@Column(name = "objectid") 	
	protected Long id;
	/**
	 * Unique, non-null business key; getPersistedRecord looks up existing rows by this value
	 * rather than by id.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code = null;
	@Column(length = 250, unique = false, nullable = true)
	protected String documentationlink = null;
	protected String name;
	protected Double latitude;
	protected Double longitude;
	protected Double elevation_m;
	protected Double localx;
	protected Double localy;		
	protected Double posaccuracy_m;
	/**
	 * Defaults to true, so a site built with the no-argument constructor counts as active until
	 * set otherwise.
	 */
	private Boolean active = true;
	/**
	 * Required link: the join column is non-null, and with SAVE_UPDATE cascade, saving the site
	 * also saves a new or changed datum.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "latlondatumid", nullable = false)
	protected SpatialReference latlonDatum;
	/**
	 * Optional link, because the join column allows null; it cascades on save and update like the
	 * lat/lon datum.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@Cascade(value={CascadeType.SAVE_UPDATE})
	@JoinColumn(name = "verticaldatumid")
	protected VerticalDatum verticalDatum;
	/**
	 * Cascades only on MERGE, so a new, unsaved datum here is not stored by a plain save of the
	 * site.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE})
	@JoinColumn(name="localprojectiondatumid")
	protected SpatialReference localProjectionDatum;
	/**
	 * Required metadata row (non-null join column), saved along with the site by the SAVE_UPDATE
	 * cascade.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "metadataid", nullable = false)
	protected Metadata metadata;
	@Column(columnDefinition="text")
	protected String definition;
	@Column(columnDefinition = "text")
	protected String remarks;
	/**
	 * Stored as a timestamp with time zone and may be null.
	 */
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;
	
	/**
	 * Links to projects through the sitesprojects join table, which lives in the importandpublish
	 * catalog rather than the catalog of the sites table.
	 */
	@ManyToMany 
	@JoinTable ( 
			name ="sitesprojects",catalog = "importandpublish",
			joinColumns = {@JoinColumn(name ="siteid")},
			inverseJoinColumns = {@JoinColumn(name ="projectid")}
	)
	protected List<Project> projects = null;
	@ManyToMany 
	@JoinTable ( 
			name ="siteservices",catalog = "importandpublish",
			joinColumns = {@JoinColumn(name ="siteid")},
			inverseJoinColumns = {@JoinColumn(name ="serviceid")}
	)
	protected List<Service> services = null;

	/**
	 * The keyword, topic category and intended application links use join tables in the same
	 * catalog as the sites table.
	 */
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
	
	/**
	 * Used by Hibernate and by receiveClassData callers that fill the instance field by field.
	 */
	public Site() {
	}
	
	/**
	 * Delegates to copy, which leaves id unset, so the new object has a null id until createId or
	 * setId runs.
	 */
	public Site(Site o){
		this.copy(o);
	}
	
	/**
	 * Assigns the given values directly; posaccuracy_m, metadata, remarks and both geometries keep
	 * their defaults, and the lists are shared with the caller, not copied.
	 */
	public Site(Long id,Boolean active, String code, String definition, String documentationlink,Double elevation_m,Double latitude,
			Double longitude, SpatialReference latlonDatum,Double localx, Double localy,
			SpatialReference localProjectionDatum, String name,
			VerticalDatum verticalDatum, List<IntendedApplication> intendedApplications,
			List<KeywordDefinition> keywords, List<Project> projects,
			List<Service> services, List<TopicCategory> topicCategories, Date modified) {
		this.id = id;
		this.active = active;
		this.code = code;
		this.definition = definition;
		this.documentationlink = documentationlink;
		this.elevation_m = elevation_m;
		this.latitude = latitude;
		this.longitude = longitude;
		this.localx = localx;
		this.localy = localy;
		this.latlonDatum = latlonDatum;
		this.name = name;
		this.verticalDatum = verticalDatum;
		this.localProjectionDatum = localProjectionDatum;
		this.projects = projects;
		this.services = services;
		this.keywords = keywords;
		this.intendedApplications = intendedApplications;
		this.topicCategories = topicCategories;
		this.modified = modified;
	}
	/**
	 * Same as the previous constructor, then adds the two geometries.
	 */
	public Site(Long id, Boolean active, String code, String definition, String documentationlink,Double elevation_m,Double latitude,
			Double longitude, SpatialReference latlonDatum,Double localx, Double localy,
			SpatialReference localProjectionDatum, String name,
			VerticalDatum verticalDatum, List<IntendedApplication> intendedApplications,
			List<KeywordDefinition> keywords, List<Project> projects,
			List<Service> services, List<TopicCategory> topicCategories, Date modified, Geometry foi, Geometry geom
			) {
		this(id,active,code,definition,documentationlink,elevation_m,latitude,longitude,latlonDatum,localx,localy,localProjectionDatum,name,verticalDatum,intendedApplications,keywords,projects,services,topicCategories,modified);
		this.foi = foi;
		this.geom = geom;
	}
	
	/**
	 * implement the copy() method required on each table class
	 * Intilize a new table with data from an alternative one
	 * @param o
	 */
	@Override
	public void copy(Object o){  
	    // Throws ClassCastException when o is not a Site; every field except id is copied by
	    // reference, so lists and linked entities are shared with the source.
	    Site a = (Site)o;
	    this.active = a.active;
	    this.code = a.code;
	    this.definition = a.definition;
	    this.documentationlink = a.documentationlink;
	    this.elevation_m = a.elevation_m;
		this.latitude = a.latitude;
		this.longitude = a.longitude;
		this.localx = a.localx;
		this.localy = a.localy;
		this.latlonDatum = a.latlonDatum;
		this.name = a.name;
		this.verticalDatum = a.verticalDatum;
		this.localProjectionDatum = a.localProjectionDatum;
	    this.projects = a.projects;
	    this.services = a.services;
	    this.keywords = a.keywords;
	    this.intendedApplications = a.intendedApplications;
	    this.topicCategories = a.topicCategories;
	    this.posaccuracy_m = a.posaccuracy_m;
	    this.metadata = a.metadata;
	    this.remarks = a.remarks;
	    this.foi = a.foi;
	    this.geom = a.geom;
	    this.modified = a.modified;
	}

	/**
	 * Returns the stored row with the same code as o, or null when none exists; because code is
	 * unique, at most one row can match.
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable o){
		// Uses the runtime class name as the HQL entity name, so a subclass queries its own entity
		// rather than Site.
		String tableClass = o.getClass().getSimpleName();
        Site s = (Site) o;
		String hql = new StringBuilder().append("FROM ").append(tableClass).append( " WHERE code=:code" ).toString();
		List<ITable> list = null;

		// Opens its own transaction on the given session, so the caller must not already have one
		// active on it.
		Transaction tx = session.beginTransaction();
		try{
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
	    	if (list == null || list.size() == 0)   	    	    		
				return null;
		}catch(Exception e){
			tx.rollback();
			throw e;
		}finally{
		    // Commits in the finally block only if the transaction is still open; after a
		    // successful commit or a rollback it is no longer active and nothing more happens.
		    if ( tx.isActive() ) {
		     	tx.commit();
		    }
		}
		// Reached only when the list is non-empty, as the empty case already returned null inside
		// the try.
		return list.get(0);
	}

	/**
	 * Generates a new id using the ODMsequencer and sets the id ot this new element
	 * @param session - session for accessing the database
	 * @return - the generated id
	 */
	@Override
	public Long createId(Session session) {
		
		// Treats both null and 0 as "no id yet"; any other value is kept, so calling this twice
		// does not consume a second sequence number.
		if (this.getId()==null || this.getId()==0){
			this.setId(new ODMTableSequencer().getNextId(session));
		}
		return this.getId();		
	}

	/**
	 * send the content of this element to all slaves
	 * @throws Exception - exception is thrown in case of error while sending of data
	 */
	@Override
	public void sendClassData() throws Exception {
		
		//only the master node sends data
		if (MpiUtils.getNode()>0)
			return ;
		// A null reference is replaced by a blank instance so that the receiver, which always
		// reads all four objects in this order, stays aligned with the stream.
		try{
			//send the first the data of the abstract base tables
			if (this.latlonDatum==null)
				(new SpatialReference()).sendClassData();
			else
				this.latlonDatum.sendClassData();
			if (this.verticalDatum==null)
				(new VerticalDatum()).sendClassData();
			else
				this.verticalDatum.sendClassData();
			if (this.localProjectionDatum==null)
				(new SpatialReference()).sendClassData();
			else
				this.localProjectionDatum.sendClassData();
			if (this.metadata == null) {
				new Metadata().sendClassData();
			} else {
				this.metadata.sendClassData();
			}
			
			//send data from the m-m connectioned tables
			if (this.projects!=null){
				//before real data transmission we have to send the length of the list				
				MpiUtils.sendInteger(this.projects.size());
				// Each element sends its own data in turn; receiveClassData rebuilds them one by
				// one after reading the count.
				for(Project p:this.projects){
					p.sendClassData();
				}
			}
			else
				MpiUtils.sendInteger(0);
			// A null list is sent as count 0, so the receiver always ends up with an empty list
			// instead of null, e.g. null services arrive as an empty ArrayList.
			if (this.services!=null){
				MpiUtils.sendInteger(this.services.size());
				for(Service service:this.services){
					service.sendClassData();
				}
			}else
				MpiUtils.sendInteger(0);
			if (this.keywords!=null){
				MpiUtils.sendInteger(this.keywords.size());
				for(KeywordDefinition k:this.keywords){
					k.sendClassData();
				}
			}else
				MpiUtils.sendInteger(0);
			if (this.topicCategories!=null){
				MpiUtils.sendInteger(this.topicCategories.size());
				for(TopicCategory t:this.topicCategories){
					t.sendClassData();
				}
			}else
				MpiUtils.sendInteger(0);
			if (this.intendedApplications!=null){
				MpiUtils.sendInteger(this.intendedApplications.size());
				for(IntendedApplication i:this.intendedApplications){
					i.sendClassData();
				}
			}else
				MpiUtils.sendInteger(0);
			
			//send out each field of this class: id,active, code, name, latitude, longitude, elevation_m, localx, localy, defintion, documentationlink, modified
			MpiUtils.sendLong(this.id);
			// These calls follow the order that receiveClassData reads, including posaccuracy_m
			// between definition and remarks; reordering either side shifts every later value into
			// the wrong field.
			MpiUtils.sendBoolean(this.active);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.name);
			MpiUtils.sendDouble(this.latitude);
			MpiUtils.sendDouble(this.longitude);
			MpiUtils.sendDouble(this.elevation_m);
			MpiUtils.sendDouble(this.localx);
			MpiUtils.sendDouble(this.localy);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendDouble(this.posaccuracy_m);
			MpiUtils.sendString(this.remarks);
			MpiUtils.sendString(this.documentationlink);
			MpiUtils.sendDate(this.modified);
			Logger.getRootLogger().debug("Data from class "+this.getClass().getSimpleName()+" sent to slave nodes.");
		}catch(Exception e){
			// The exception is logged and rethrown, so the caller sees the failure after it has
			// been recorded with the node number.
			Logger.getRootLogger().error("Problems sending data from class "+this.getClass().getSimpleName()+" from node "+MpiUtils.getNode()+" to slave nodes");	
			throw e;
		}
	}

	/**
	 * Fills this instance from the MPI stream in the order sendClassData writes it and returns
	 * this; foi, geom and any values not on the stream are left unchanged.
	 */
	@Override
	public Object receiveClassData() throws Exception {
		try{
			//receives first the data of the abstract base tables into the slave node
			this.latlonDatum = new SpatialReference();			
			// Always creates fresh objects, so after receiving, a blank datum sent for a null
			// reference shows up as a non-null object with empty fields.
			this.latlonDatum.receiveClassData();

			this.verticalDatum = new VerticalDatum();
			this.verticalDatum.receiveClassData();

			this.localProjectionDatum = new SpatialReference();
			this.localProjectionDatum.receiveClassData();
			this.metadata = new Metadata();
			this.metadata.receiveClassData();
			
			//receives the data of the m-m connectioned tables
			int arrayLength = MpiUtils.receiveInteger();
			// Every list is replaced with a new ArrayList, even when the count is 0.
			this.projects = new ArrayList<Project>();
			for (int row=0;row<arrayLength;row++){
				Project p = new Project();
				p.receiveClassData();
				this.projects.add(p);
			}
			arrayLength = MpiUtils.receiveInteger();
			this.services = new ArrayList<Service>();
			for (int row=0;row<arrayLength;row++){
				Service s = new Service();
				s.receiveClassData();
				this.services.add(s);
			}
			arrayLength = MpiUtils.receiveInteger();
			this.keywords = new ArrayList<KeywordDefinition>();
			for (int i=0;i<arrayLength;i++){
				KeywordDefinition k = new KeywordDefinition();
				k.receiveClassData();
				this.keywords.add(k);
			}
			arrayLength = MpiUtils.receiveInteger();
			this.topicCategories = new ArrayList<TopicCategory>();
			for (int i=0;i<arrayLength;i++){
				TopicCategory t = new TopicCategory();
				t.receiveClassData();
				this.topicCategories.add(t);
			}
			arrayLength = MpiUtils.receiveInteger();
			this.intendedApplications = new ArrayList<IntendedApplication>();
			for (int i=0;i<arrayLength;i++){
				IntendedApplication a = new IntendedApplication();
				a.receiveClassData();
				this.intendedApplications.add(a);
			}
			
			//receive the object level data
			this.id= MpiUtils.receiveLong();
			// Scalar fields come after all nested objects, matching the sender; e.g. a site with 2
			// projects reads 2, then two Project payloads, before reaching the services count.
			this.active=MpiUtils.receiveBoolean();
			this.code=MpiUtils.receiveString();
			this.name=MpiUtils.receiveString();
			this.latitude=MpiUtils.receiveDouble();
			this.longitude=MpiUtils.receiveDouble();
			this.elevation_m=MpiUtils.receiveDouble();
			this.localx=MpiUtils.receiveDouble();
			this.localy=MpiUtils.receiveDouble();
			this.definition=MpiUtils.receiveString();
			this.posaccuracy_m = MpiUtils.receiveDouble();
			this.remarks = MpiUtils.receiveString();
			this.documentationlink=MpiUtils.receiveString();
			this.modified=MpiUtils.receiveDate();
			
			// Returns the same instance, so the result can be cast back to Site.
			return this;
		}catch(Exception e){
			// Logs the node number and the exception text, then rethrows so the receiving loop
			// does not carry on with a half-filled record.
			Logger.getRootLogger().error("Problems receiving data from class "+this.getClass().getSimpleName()+" into node "+MpiUtils.getNode()+"\n"+e);
			throw e;
		}
	}

	@Override
	public String toString() {
		return "Site [foi=" + foi + ", geom=" + geom + ", id=" + id + ", code=" + code + ", documentationlink="
				+ documentationlink + ", name=" + name + ", latitude=" + latitude + ", longitude=" + longitude
				+ ", elevation_m=" + elevation_m + ", localx=" + localx + ", localy=" + localy + ", active=" + active
				+ ", latlonDatum=" + latlonDatum + ", verticalDatum=" + verticalDatum + ", localProjectionDatum="
				+ localProjectionDatum + ", definition=" + definition + ", posaccuracy_m=" + posaccuracy_m + ", metadata=" + metadata + ", remarks=" + remarks + ", modified=" + modified + ", projects="
				+ projects + ", services=" + services + ", keywords=" + keywords + ", topicCategories="
				+ topicCategories + ", intendedApplications=" + intendedApplications + "]";
	}

	/**
	 * return a string based on the record data
	 * @return - string with content of the record
	 */
	@Override
	public String exportRecord(){
		// Separator between fields; it matches the one used by exportTitle.
		String s = ";";
		//local_projection_datumid
		String loc= "";	
		String lat= "";	
		String vert= "";
		String f= "";
		String g= "";
		// Each linked id is read inside its own try so that a null reference just leaves an empty
		// string in that column.
		try{loc = Long.toString(this.localProjectionDatum.getId());}catch(Exception e){}
		try{lat = Long.toString(this.latlonDatum.getId());}catch(Exception e){}
		try{vert = Long.toString(this.verticalDatum.getId());}catch(Exception e){}
		try{vert = Long.toString(this.verticalDatum.getId());}catch(Exception e){}
		try{vert = Long.toString(this.verticalDatum.getId());}catch(Exception e){}
		String metadataid= "";
		try{metadataid = Long.toString(this.metadata.getId());}catch(Exception e){}
		// Geometries are written as WKT text; a null geometry leaves an empty column.
		try{f = this.foi.toText();}catch(Exception e){}
		try{g = this.geom.toText();}catch(Exception e){}
		// Field order matches the header from exportTitle; null scalar values are concatenated as
		// the text "null" here and removed at the end.
		String r  =  new String(		
			this.id+ s+
			this.active+ s+
			Utils.trim(this.code)+ s+
			Utils.trim(this.definition)+ s+
			Utils.trim(this.documentationlink) + s+
			this.elevation_m+ s+
			this.latitude+ s+
			this.longitude+ s+
			lat+ s+
			this.localx+ s+
			this.localy+ s+
			loc+ s+
			Utils.trim(this.name)+ s+
			vert+ s+
			this.posaccuracy_m+ s+
			metadataid+ s+
			Utils.trim(this.remarks)+ s+
			f+ s+
			g+ s+
			this.modified
			);
		// Each linked list becomes a braced, comma-ended id list, e.g. keywords with ids 3 and 7
		// give "{3,7,}" and an empty list gives "{}".
		r += s+"{";
		for (IntendedApplication k:this.intendedApplications)
			r+=k.getId()+",";
		r+= "}"+s+"{";
		for (KeywordDefinition k:this.keywords)
			r+=k.getId()+",";
		r+= "}"+s+"{";
		for(Project k:this.projects)
			r+=k.getId()+",";
		r+= "}"+s+"{";
		for (Service k:this.services)
			r+=k.getId()+",";
		r+= "}"+s+"{";
		for (TopicCategory k:this.topicCategories)
			r+=k.getId()+",";
		r += "}";
		
		// Removes every "null" substring, so a null latitude becomes an empty field, e.g.
		// "5;true;A1;...;;..." instead of "...;null;...".
		return r.replace("null", "");
	}
	/**
	 * return a string with the titles of the record
	 * @return - string with the titles of the record
	 */
	@Override
	public String exportTitle(){
		// Returns one header line whose column names follow the same order as the values from
		// exportRecord.
		String s = ";";	
		return new String(
			"id"+ s+
			"active"+ s+
			"code"+ s+
			"definition"+ s+
			"documentationlink" + s+
			"elevation_m"+ s+
			"latitude"+ s+
			"longitude"+ s+
			"latlondatumid"+ s+
			"localx"+ s+
			"localy"+ s+
			"localprojectiondatumid"+ s+
			"name"+ s+
			"verticaldatumid"+ s+
			"posaccuracy_m"+ s+
			"metadataid"+ s+
			"remarks"+ s+
			"foi"+ s+
			"geom"+ s+
			"modified"+ s+
			"{intendedapplicationids}"+ s+
			"{keywordids}"+ s+
			"{projectids}"+ s+
			"{serviceids}"+ s+
			"{topiccategoryids}"
			);	
	}	
	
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

	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		// Can be null until createId or setId assigns a value.
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the latitude
	 */
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the elevation_m
	 */
	public Double getElevation_m() {
		return elevation_m;
	}

	/**
	 * @param elevation_m the elevation_m to set
	 */
	public void setElevation_m(Double elevation_m) {
		this.elevation_m = elevation_m;
	}

	/**
	 * @return the localx
	 */
	public Double getLocalx() {
		return localx;
	}

	/**
	 * @param localx the localx to set
	 */
	public void setLocalx(Double localx) {
		this.localx = localx;
	}

	/**
	 * @return the localy
	 */
	public Double getLocaly() {
		return localy;
	}

	/**
	 * @param localy the localy to set
	 */
	public void setLocaly(Double localy) {
		this.localy = localy;
	}

	/**
	 * @return the active
	 */
	public Boolean getActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(Boolean active) {
		// Also travels over MPI and into the export, so a null here is written to both.
		this.active = active;
	}

	/**
	 * @return the latlonDatum
	 */
	public SpatialReference getLatlonDatum() {
		return latlonDatum;
	}

	/**
	 * @param latlonDatum the latlonDatum to set
	 */
	public void setLatlonDatum(SpatialReference latlonDatum) {
		this.latlonDatum = latlonDatum;
	}

	/**
	 * @return the verticalDatum
	 */
	public VerticalDatum getVerticalDatum() {
		return verticalDatum;
	}

	/**
	 * @param verticalDatum the verticalDatum to set
	 */
	public void setVerticalDatum(VerticalDatum verticalDatum) {
		this.verticalDatum = verticalDatum;
	}

	/**
	 * @return the localProjectionDatum
	 */
	public SpatialReference getLocalProjectionDatum() {
		return localProjectionDatum;
	}

	/**
	 * @param localProjectionDatum the localProjectionDatum to set
	 */
	public void setLocalProjectionDatum(SpatialReference localProjectionDatum) {
		this.localProjectionDatum = localProjectionDatum;
	}

	/**
	 * @return the definition
	 */
	public String getDefinition() {
		return definition;
	}

	/**
	 * @param definition the definition to set
	 */
	public void setDefinition(String definition) {
		this.definition = definition;
	}

	/**
	 * @return the modified
	 */
	public Date getModified() {
		return modified;
	}

	/**
	 * @param date the modified to set
	 */
	public void setModified(Date date) {
		// Stored as a timestamp with time zone; null is allowed by the column mapping.
		this.modified = date;
	}

	/**
	 * @return the projects
	 */
	public List<Project> getProjects() {
		return projects;
	}

	/**
	 * @param projects the projects to set
	 */
	public void setProjects(List<Project> projects) {
		this.projects = projects;
	}

	/**
	 * @return the services
	 */
	public List<Service> getServices() {
		return services;
	}

	/**
	 * @param services the services to set
	 */
	public void setServices(List<Service> services) {
		this.services = services;
	}

	/**
	 * @return the documentationlink
	 */
	public String getDocumentationlink() {
		return documentationlink;
	}

	/**
	 * @param documentationlink the documentationlink to set
	 */
	public void setDocumentationlink(String documentationlink) {
		this.documentationlink = documentationlink;
	}

	/**
	 * @return the keywords
	 */
	public List<KeywordDefinition> getKeywords() {
		return keywords;
	}

	/**
	 * @param keywords the keywords to set
	 */
	public void setKeywords(List<KeywordDefinition> keywords) {
		this.keywords = keywords;
	}

	/**
	 * @return the topicCategories
	 */
	public List<TopicCategory> getTopicCategories() {
		return topicCategories;
	}

	/**
	 * @param topicCategories the topicCategories to set
	 */
	public void setTopicCategories(List<TopicCategory> topicCategories) {
		this.topicCategories = topicCategories;
	}

	/**
	 * @return the intendedApplications
	 */
	public List<IntendedApplication> getIntendedApplications() {
		return intendedApplications;
	}

	/**
	 * @param list the intendedApplications to set
	 */
	public void setIntendedApplications(List<IntendedApplication> list) {
		this.intendedApplications = list;
	}


	/** Gets posaccuracy_m */
	public Double getPosaccuracy_m() {
		return this.posaccuracy_m;
	}

	/** Sets posaccuracy_m */
	public void setPosaccuracy_m(Double posaccuracy_m) {
		this.posaccuracy_m = posaccuracy_m;
	}

	/** Gets metadata */
	public Metadata getMetadata() {
		return this.metadata;
	}

	/** Sets metadata */
	public void setMetadata(Metadata metadata) {
		// The mapping marks this link as non-null, so a site needs metadata set before it can be
		// saved.
		this.metadata = metadata;
	}

	/** Gets remarks */
	public String getRemarks() {
		return this.remarks;
	}

	/** Sets remarks */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
