/*
 * An audited Hibernate entity for a relation from a stored keyword definition to a target given as
 * a plain string. It also carries a relation label, a required thesaurus and a modification time.
 * createId assigns a sequencer id only when none is set. sendClassData and receiveClassData move
 * instances between nodes through MpiUtils. They handle the source keyword definition and
 * thesaurus first, then id, target, relation and modified, in a fixed order both sides must share.
 * getPersistedRecord does no lookup and always returns null.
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
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "keywordkeywordrelations", catalog = "cv")
public class KeywordKeywordRelation implements ITable {

	private static final long serialVersionUID = -1807058685446519720L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	// Other columns
	String relation = null;

	/**
	 * The source keyword is a required, lazily loaded reference, and merges cascade to it.
	 */
	@Cascade(value = { CascadeType.MERGE })
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "keyworddefinitionid", nullable = false)
	protected KeywordDefinition keywordDefinitionFrom;

	/**
	 * The target is a plain string column, not a reference to another entity.
	 */
	protected String keywordObjectTo;

	@Cascade(value = { CascadeType.MERGE })
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "thesaurusid", nullable = false)
	protected Thesaurus thesaurus = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public KeywordKeywordRelation() {
	}

	/**
	 * Add a new entity
	 */
	public KeywordKeywordRelation(Long id, KeywordDefinition keywordDefinitionFrom, String keywordObjectTo, String relation,
			Thesaurus thesaurus, Date modified) {
		this.id = id;
		this.relation = relation;
		this.keywordDefinitionFrom = keywordDefinitionFrom;
		this.keywordObjectTo = keywordObjectTo;
		this.thesaurus = thesaurus;
		this.modified = modified;
	}

	/**
	 * Clone another keyword relation
	 * 
	 * @param toCopy
	 */
	public KeywordKeywordRelation(KeywordKeywordRelation toCopy) {
		// The clone gets every field except id.
		this.copy(toCopy);
	}

	@Override
	public void copy(Object object) {
		// Another type makes the cast throw. References are shared with the source, not
		// duplicated.
		KeywordKeywordRelation ref = (KeywordKeywordRelation) object;
		this.relation = ref.getRelation();
		this.keywordDefinitionFrom = ref.getKeywordDefinitionFrom();
		this.keywordObjectTo = ref.getKeywordObjectTo();
		this.thesaurus = ref.getThesaurus();
		this.modified = ref.getModified();
	}

	@Override
	public Long createId(Session session) {
		// Setup the ID of the structure
		if (getId() == null || getId() == 0L) {
			// null and 0 both mean unassigned. Any other id is kept as it is.
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}

	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();

		// Nodes numbered above zero return without sending anything.
		if (MpiUtils.getNode() > 0)
			return;
		// A null source keyword or thesaurus is sent as an empty new instance, so the message
		// count the receiver expects stays the same.
		try {
			// nested fields first
			if (keywordDefinitionFrom == null)
				(new KeywordDefinition()).sendClassData();
			else
				keywordDefinitionFrom.sendClassData();
			if (thesaurus == null)
				(new Thesaurus()).sendClassData();
			else
				thesaurus.sendClassData();

			// After the nested objects: id, target, relation, modified. receiveClassData reads
			// them in this order.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(keywordObjectTo);
			MpiUtils.sendString(relation);
			MpiUtils.sendDate(modified);
			logger.debug("Keyword group and theme relations sent to slave nodes.");

		} catch (Exception e) {
			logger.error("Problems sending keyword griouzp and theme relations from node " + MpiUtils.getNode() + " to slave nodes");
			// Logs, then rethrows so the caller sees the failure.
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// nested fields
			keywordDefinitionFrom = new KeywordDefinition();
			// Nested objects are always received into new instances, before the plain fields.
			keywordDefinitionFrom.receiveClassData();
			thesaurus = new Thesaurus();
			thesaurus.receiveClassData();

			// other fields
			id = MpiUtils.receiveLong();
			keywordObjectTo = MpiUtils.receiveString();
			relation = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();

		} catch (Exception e) {
			logger.error("Problems receiving keyword theme and group data into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
		// Returns this instance, now filled from the received messages.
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

	public KeywordDefinition getKeywordDefinitionFrom() {
		return keywordDefinitionFrom;
	}

	public void setKeywordDefinitionFrom(KeywordDefinition keywordDefinitionFrom) {
		this.keywordDefinitionFrom = keywordDefinitionFrom;
	}

	public String getKeywordObjectTo() {
		return keywordObjectTo;
	}

	public void setKeywordObjectTo(String keywordObjectTo) {
		this.keywordObjectTo = keywordObjectTo;
	}

	public Thesaurus getThesaurus() {
		return thesaurus;
	}

	public void setThesaurus(Thesaurus thesaurus) {
		this.thesaurus = thesaurus;
	}

	@Override
	public String toString() {
		return "KeywordKeywordRelation [id=" + id + ", relation=" + relation + ", keywordDefinitionFrom=" + keywordDefinitionFrom
				+ ", keywordObjectTo=" + keywordObjectTo + ", thesaurus=" + thesaurus + ", modified=" + modified + "]";
	}

	@Override
	public String exportRecord() {
		String delimiter = ";";
		// The source keyword and thesaurus must be non-null, as their ids are read directly.
		// replace("null", "") blanks null fields, and also removes "null" inside the target text.
		// With modified null, the line ends with ";" after the thesaurus id.
		String str = new String(this.id + delimiter + this.keywordDefinitionFrom.getId() + delimiter + this.keywordObjectTo + delimiter
				+ Utils.trim(this.relation) + delimiter + this.thesaurus.getId() + delimiter + modified).replace("null", "");
		return str;
	}

	@Override
	public String exportTitle() {
		String delimiter = ";";
		// The header order matches exportRecord field for field.
		String str = new String("id" + delimiter + "keyworddefinitionfromid" + delimiter + "keywordobjectto" + delimiter + "relation"
				+ delimiter + "thesaurusid" + delimiter + "modified");
		return str;
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable structure) {
		// Always null, so no existing row is matched for this type.
		return null;
	}

	public Date getModified() {
		return this.modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
