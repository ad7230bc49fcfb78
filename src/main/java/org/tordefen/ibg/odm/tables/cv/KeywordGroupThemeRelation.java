/*
 * An audited Hibernate entity for one row of the keyword/group-theme relation table. Each row
 * links a keyword definition to a group or theme definition within a thesaurus, and also holds a
 * relation string and a modification time. createId takes a new id from the shared sequencer only
 * when none is set. sendClassData and receiveClassData move an instance between nodes through
 * MpiUtils. They handle the keyword definition, group/theme and thesaurus first, then id and
 * modified, and both sides must keep that order. exportTitle and exportRecord give a header and a
 * data line, both delimited by semicolons, with the columns in the same order.
 */
package org.tordefen.ibg.odm.tables.cv;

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
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "keywordgroupthemerelations", catalog = "cv")
public class KeywordGroupThemeRelation implements ITable {

	private static final long serialVersionUID = -1807058685446519720L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	// Other columns
	String relation = null;

	/**
	 * MERGE cascade means merging this relation also merges the referenced keyword definition.
	 * LAZY loads it on first access. nullable = false requires it to be set before the row is
	 * saved.
	 */
	@Cascade(value = { CascadeType.MERGE })
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "keywordid", nullable = false)
	protected KeywordDefinition keywordDefinition;

	@Cascade(value = { CascadeType.MERGE })
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "groupthemeid", nullable = false)
	protected KeywordGroupThemeDefinition keywordGroupTheme;

	@Cascade(value = { CascadeType.MERGE })
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "thesaurusid", nullable = false)
	protected Thesaurus thesaurus = null;

	/**
	 * The modification time is stored with its time zone and may be null.
	 */
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	/**
	 * JPA needs this no-argument constructor to build rows. It leaves every field null.
	 */
	public KeywordGroupThemeRelation() {
	}

	/**
	 * Add a new entity
	 */
	public KeywordGroupThemeRelation(Long id, KeywordDefinition keywordDefinition, KeywordGroupThemeDefinition keywordGroupTheme,
			String relation, Thesaurus thesaurus, Date modified) {
		this.id = id;
		this.relation = relation;
		this.keywordDefinition = keywordDefinition;
		this.keywordGroupTheme = keywordGroupTheme;
		this.thesaurus = thesaurus;
		this.modified = modified;
	}

	/**
	 * Clone another keyword/group or theme relation
	 * 
	 * @param toCopy
	 */
	public KeywordGroupThemeRelation(KeywordGroupThemeRelation toCopy) {
		// copy does not take the id, so the clone stays without one until createId assigns it.
		this.copy(toCopy);
	}

	@Override
	public void copy(Object object) {
		// Any object of another type makes this cast throw ClassCastException. Referenced objects
		// are assigned by reference, not duplicated.
		KeywordGroupThemeRelation ref = (KeywordGroupThemeRelation) object;
		this.relation = ref.getRelation();
		this.keywordDefinition = ref.getKeywordDefinition();
		this.keywordGroupTheme = ref.getKeywordGroupTheme();
		this.thesaurus = ref.getThesaurus();
		this.modified = ref.getModified();
	}

	@Override
	public Long createId(Session session) {
		// Setup the ID of the structure
		if (getId() == null || getId() == 0L) {
			// Both null and 0 count as "no id yet". An existing id such as 42 is returned
			// unchanged and no sequence value is used.
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}

	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// Any node whose number is above zero returns at once, so only node 0 or below sends.
		if (MpiUtils.getNode() > 0)
			return;
		// A missing nested object is replaced by a fresh empty instance. The receiver then still
		// gets the same sequence of messages it reads in receiveClassData.
		try {
			// nested fields first
			if (keywordDefinition == null)
				(new KeywordDefinition()).sendClassData();
			else
				keywordDefinition.sendClassData();
			if (keywordGroupTheme == null)
				(new KeywordGroupThemeDefinition()).sendClassData();
			else
				keywordGroupTheme.sendClassData();
			if (thesaurus == null)
				(new Thesaurus()).sendClassData();
			else
				thesaurus.sendClassData();

			// id and modified follow the nested objects. Receivers read them in exactly this
			// order.
			MpiUtils.sendLong(id);
			MpiUtils.sendDate(modified);
			logger.debug("Keyword group and theme relations sent to slave nodes.");

		} catch (Exception e) {
			logger.error("Problems sending keyword group and theme relations from node " + MpiUtils.getNode() + " to slave nodes");
			// The exception is logged and then rethrown, so the caller still sees the failure.
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// nested fields
			keywordDefinition = new KeywordDefinition();
			// The order must mirror sendClassData. Each nested field is always a new instance
			// here, so a null sent as an empty placeholder arrives as an empty object, not as
			// null.
			keywordDefinition.receiveClassData();
			keywordGroupTheme = new KeywordGroupThemeDefinition();
			keywordGroupTheme.receiveClassData();
			thesaurus = new Thesaurus();
			thesaurus.receiveClassData();

			// other fields
			id = MpiUtils.receiveLong();
			modified = MpiUtils.receiveDate();
			
		} catch (Exception e) {
			logger.error("Problems receiving keyword theme and group data into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
		// Returns the filled instance itself.
		return this;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public KeywordDefinition getKeywordDefinition() {
		return keywordDefinition;
	}

	public void setKeywordDefinition(KeywordDefinition keywordDefinition) {
		this.keywordDefinition = keywordDefinition;
	}

	public KeywordGroupThemeDefinition getKeywordGroupTheme() {
		return keywordGroupTheme;
	}

	public void setKeywordGroupTheme(KeywordGroupThemeDefinition keywordGroupTheme) {
		this.keywordGroupTheme = keywordGroupTheme;
	}

	public Thesaurus getThesaurus() {
		return thesaurus;
	}

	public void setThesaurus(Thesaurus thesaurus) {
		this.thesaurus = thesaurus;
	}

	@Override
	public String toString() {
		return "KeywordGroupThemeRelation [id=" + id + ", relation=" + relation + ", keywordDefinition=" + keywordDefinition
				+ ", keywordGroupTheme=" + keywordGroupTheme + ", thesaurus=" + thesaurus + ", modified=" + modified + "]";
	}

	@Override
	public String exportRecord() {
		String delimiter = ";";
		// The keyword definition, group/theme and thesaurus must be non-null, because their ids
		// are read directly. replace("null", "") blanks null values: with modified null, the line
		// ends in "...;3;" after thesaurus id 3. Any "null" text inside relation is removed as
		// well.
		String str = new String(this.id + delimiter + this.keywordDefinition.getId() + delimiter + this.keywordGroupTheme.getId()
				+ delimiter + this.relation + delimiter + thesaurus.getId() + delimiter + modified).replace("null", "");
		return str;
	}

	@Override
	public String exportTitle() {
		String delimiter = ";";
		// These column names follow the same order as the values in exportRecord.
		String str = new String("id" + delimiter + "keyworddefinitionid" + delimiter + "keywordgroupthemeid" + delimiter + "relation"
				+ delimiter + "thesaurusid" + delimiter + "modified");
		return str;
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable structure) {
		// Always returns null, so no already stored row is found for this type.
		return null;
	}

	public Date getModified() {
		return this.modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
