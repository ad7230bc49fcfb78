/*
 * Maps a metadata record, identified by a unique code and linked many-to-many to keyword
 * definitions, topic categories and intended applications, to an audited table. It moves the
 * record between the database, other processes and a semicolon-separated export. The stored copy
 * is found by code, and an id comes from a shared sequencer only when unset. sendClassData writes
 * the three related lists, each as a count followed by its elements, and then the scalar fields,
 * and receiveClassData must read them back in exactly that order. The export lists the related ids
 * in the same order as the title line from exportTitle.
 */
package org.tordefen.ibg.odm.tables.metadata;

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
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.IntendedApplication;
import org.tordefen.ibg.odm.tables.cv.KeywordDefinition;
import org.tordefen.ibg.odm.tables.cv.TopicCategory;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name="metadata",catalog="observationreferences")
public class Metadata implements ITable {

	private static final long serialVersionUID = 2938798791075670616L;

	@Id
	@Column(name="objectid")
	Long id;

	@Column(name="code",length=250,unique=true,nullable=false)
	protected String code;

	@Column(columnDefinition="text")
	String definition = null;

	/**
	 * With no Column annotation, profileversion and link are mapped with the default column names
	 * taken from the field names.
	 */
	String profileversion = null;

	String link = null;

	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE",nullable=true)
	protected Date modified;

	/**
	 * The three relations load lazily, so reading them outside an open session may fail, and that
	 * includes sending or exporting a record.
	 */
	@ManyToMany(fetch=FetchType.LAZY)
	@JoinTable(name="metadatakeywords",catalog="observationreferences",
	joinColumns=@JoinColumn(name="metadataid"),
	inverseJoinColumns=@JoinColumn(name="keyworddefinitionid")
	)
	protected List<KeywordDefinition> keywordDefinitions = null;

	@ManyToMany(fetch=FetchType.LAZY)
	@JoinTable(name="metadatatopiccategories",catalog="observationreferences",
	joinColumns=@JoinColumn(name="metadataid"),
	inverseJoinColumns=@JoinColumn(name="keyworddefinitionid")
	)
	protected List<TopicCategory> topicCategories = null;

	@ManyToMany(fetch=FetchType.LAZY)
	@JoinTable(name="metadataintendedapplications",catalog="observationreferences",
	joinColumns=@JoinColumn(name="metadataid"),
	inverseJoinColumns=@JoinColumn(name="applicationid")
	)
	protected List<IntendedApplication> intendedApplications = null;

	public Metadata() {
		super();
	}

	public Metadata(Long id, String code, String definition, String profileversion,
			String link, List<IntendedApplication> intendedApplications, List<KeywordDefinition> keywordDefinitions,
			List<TopicCategory> topicCategories, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.profileversion = profileversion;
		this.link = link;
		this.keywordDefinitions = keywordDefinitions;
		this.topicCategories = topicCategories;
		this.intendedApplications = intendedApplications;
		this.modified = modified;
	} 

	/**
	 * Like copy, this leaves id null, so a copied record gets a fresh id from createId.
	 */
	public Metadata(Metadata o) {
		copy(o);
	}

	@Override
	public void copy(Object o) {
		Metadata other = (Metadata)o;
		this.code = other.getCode();
		this.definition = other.getDefinition();
		this.profileversion = other.getProfileversion();
		this.link = other.getLink();
		// The lists are shared by reference, not copied, so changing a list through one record
		// changes it for the other too.
		this.keywordDefinitions = other.getKeywordDefinitions();
		this.topicCategories = other.getTopicCategories();
		this.intendedApplications = other.getIntendedApplications();
		this.modified = other.getModified(); 
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o){
		String tableClass = o.getClass().getSimpleName();
		Metadata s = (Metadata)o;
		String hql = new StringBuilder("FROM ")
				.append(tableClass)
				.append(" WHERE code=:code").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
			// The check follows the commit, so an empty result still closes the transaction before
			// null is returned, and the finally block then finds it inactive.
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
		// A null or zero id is replaced by the next sequencer value, and any other id is left as
		// it is.
		if (getId() == null || getId() ==0){
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}

	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// Only node 0 sends, and any other node returns without writing.
		if (MpiUtils.getNode()>0) return;
		try{
			// persistence list data type
			if (this.keywordDefinitions != null){
				int n = this.keywordDefinitions.size();
				MpiUtils.sendInteger(Integer.valueOf(n));
				for (KeywordDefinition k : this.keywordDefinitions){
					k.sendClassData();
				}
			}else{
				MpiUtils.sendInteger(0);	
			}
			if (this.topicCategories != null){
				int n = this.topicCategories.size();
				MpiUtils.sendInteger(Integer.valueOf(n));
				for (TopicCategory t : this.topicCategories){
					t.sendClassData();
				}
			}else{
				MpiUtils.sendInteger(0);	
			}
			if (this.intendedApplications != null){
				int n = this.intendedApplications.size();
				MpiUtils.sendInteger(Integer.valueOf(n));
				for (IntendedApplication i : this.intendedApplications){
					i.sendClassData();
				}
			}else{
				MpiUtils.sendInteger(0);	
			}
			// basic data type
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendString(this.profileversion);
			MpiUtils.sendString(this.link);
			MpiUtils.sendDate(this.modified);
			logger.debug("Metadata sent to slave nodes.");
		} catch (Exception e){
			logger.error("Problems sending metadata from node "+MpiUtils.getNode()+" to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception{
		Logger logger = Logger.getRootLogger();
		try{
			// persistence list data type
			int n = MpiUtils.receiveInteger();
			this.keywordDefinitions = new ArrayList<KeywordDefinition>();
			for (int i=0; i<n; i++){
				KeywordDefinition k = new KeywordDefinition();
				k.receiveClassData();
				this.keywordDefinitions.add(k);
			}
			n = MpiUtils.receiveInteger();
			this.topicCategories = new ArrayList<TopicCategory>();
			for (int i=0; i<n; i++){
				TopicCategory t = new TopicCategory();
				t.receiveClassData();
				this.topicCategories.add(t);
			}
			n = MpiUtils.receiveInteger();
			this.intendedApplications = new ArrayList<IntendedApplication>();
			for (int i=0; i<n; i++){
				IntendedApplication application = new IntendedApplication();
				application.receiveClassData();
				this.intendedApplications.add(application);
			}
			// basic data type
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.profileversion = MpiUtils.receiveString();
			this.link = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
			return this;
		} catch (Exception e){
			logger.error("Problems receiving metadata into node "+MpiUtils.getNode()+"\n"+e);
			throw e;
		}
	}

	@Override
	public String toString() {
		return "Metadata [id=" 
				+ id 
				+ ", code=" 
				+ code
				+ ", definition=" 
				+ definition 
				+ ", profileversion="
				+ profileversion
				+ ", link="
				+ link
				+ ", modified="
				+ modified 
				+ ", keywordDefinitions=" 
				+ keywordDefinitions 
				+ ", topicCategories=" 
				+ topicCategories 
				+ ", intendedApplications=" 
				+ intendedApplications 
				+ "]";
	}

	/**
	 * Builds the scalar fields and then three brace-wrapped id lists, in the order intended
	 * applications, keyword definitions, topic categories. Each id is followed by a comma, so ids
	 * 3 and 7 give {3,7,}, and an empty list gives {}.
	 */
	@Override
	public String exportRecord(){
		final String s = ";";
		String r = new String(this.id + s 
				+ Utils.trim(code) + s 
				+ Utils.trim(definition) + s 
				+ Utils.trim(this.link) + s
				+ Utils.trim(this.profileversion) + s
				+ this.modified);
		// ids of related records
		r += s + "{";
		// Iterating needs each list to be non-null. A record received from another node always has
		// lists, even if empty.
		for (IntendedApplication k : this.intendedApplications){
			r += k.getId() + ",";
		}
		r += "}";
		r += s + "{";
		for (KeywordDefinition k : this.keywordDefinitions){
			r += k.getId() + ",";
		}
		r += "}";
		r += s + "{";
		for (TopicCategory k : this.topicCategories){
			r += k.getId() + ",";
		}
		r += "}";
		// Every "null" text is removed, so null ids, dates or related ids leave empty slots. For
		// example, a null modified leaves the field before ;{ empty.
		return r.replace("null","");
	}

	@Override
	public String exportTitle() {
		final String s = ";";
		return new String("id" + s 
				+ "code" + s
				+ "definition" + s 
				+ "link" + s
				+ "profileversion" + s
				+ "modified" + s
				+ "{intendedapplicationids}" + s
				+ "{keyworddefinitionids}" + s
				+ "{topiccategoryids}");
		//id;code;definition;link;profileversion;modified;{intendedapplicationids};{keyworddefinitionids};{topiccategoryids}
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
	public String getProfileversion() {
		return profileversion;
	}
	public void setProfileversion(String profileversion) {
		this.profileversion = profileversion;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public Date getModified() {
		return modified;
	}
	public void setModified(Date modified) {
		this.modified = modified;
	}
	public List<KeywordDefinition> getKeywordDefinitions() {
		return keywordDefinitions;
	}
	public void setKeywordDefinitions(List<KeywordDefinition> keywordDefinitions) {
		this.keywordDefinitions = keywordDefinitions;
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
	public void setIntendedApplications(
			List<IntendedApplication> intendedApplications) {
		this.intendedApplications = intendedApplications;
	}
}
