/*
 * Maps a row of the cv.variables table, audited by Envers, to a variable that ties a code and an
 * optional abbreviation to lookup entities (value type, data type, time unit, unit, offering,
 * sample type, physical property, sample medium) and to a list of keyword definitions. A caller
 * can use getPersistedRecord to find an existing row by code and abbreviation, and createId to
 * give a new record an id before saving. sendClassData on node 0 and receiveClassData on the other
 * nodes move one record over MPI, and both must read and write the same fields in the same order.
 * exportRecord and exportTitle produce a semicolon-separated data line and its matching header.
 */
package org.tordefen.ibg.odm.tables.cv;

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
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "variables", catalog = "cv")
public class Variable implements ITable {

	private static final long serialVersionUID = -8920156630824786536L;
	@Id
	@Column(name = "objectid")
	protected Long id;
	/**
	 * Together with abbreviation this is the key getPersistedRecord searches on.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;
	@Column(length = 50, unique = true, nullable = true)
	protected String abbreviation;
	@Column(columnDefinition = "text")
	protected String definition;
	/**
	 * References cascaded with MERGE (value type, data type, time unit, keywords) follow the
	 * Variable only on merge, not when it is saved or updated.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinColumn(name = "valuetypeid", nullable = false)
	protected ValueType valueType = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinColumn(name = "datatypeid", nullable = false)
	protected DataType dataType = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinColumn(name = "timeunitid", nullable = true)
	protected Unit timeUnit;
	/**
	 * SAVE_UPDATE makes saving or updating the Variable also save or update the referenced
	 * offering, and likewise for the sample type, physical property, unit and sample medium below.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "offeringid", nullable = false)
	protected Offering offering = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "sampletypeid", nullable = true)
	protected SampleType sampleType = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "propertyid", nullable = false)
	protected PhysicalProperty physicalProperty = null;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "unitid", nullable = true)
	protected Unit unit;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "samplemediumid", nullable = false)
	protected SampleMedium sampleMedium = null;
	/**
	 * Rows of cv.variablekeywords pair variableid with keyworddefinitionid.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.MERGE })
	@JoinTable(name = "variablekeywords", catalog = "cv", joinColumns = @JoinColumn(name = "variableid"), inverseJoinColumns = @JoinColumn(name = "keyworddefinitionid"))
	protected List<KeywordDefinition> keywordDefinitions = null;
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public Variable() {
	}

	/**
	 * The argument order differs from the field order: abbreviation comes before code, and
	 * dataType comes before definition.
	 */
	public Variable(Long id, String abbreviation, String code,
			DataType dataType, String definition, Offering offering,
			PhysicalProperty physicalProperty, SampleMedium sampleMedium,
			SampleType sampleType, Unit timeUnit, Unit unit,
			ValueType valueType, Date modified,
			List<KeywordDefinition> keywordDefinitions) {
		super();
		this.id = id;
		this.code = code;
		this.abbreviation = abbreviation;
		this.definition = definition;
		this.valueType = valueType;
		this.offering = offering;
		this.dataType = dataType;
		this.timeUnit = timeUnit;
		this.physicalProperty = physicalProperty;
		this.unit = unit;
		this.sampleMedium = sampleMedium;
		this.sampleType = sampleType;
		this.keywordDefinitions = keywordDefinitions;
		this.modified = modified;
	}

	/**
	 * Since copy skips the id, the new object's id is null, and createId will give it a fresh one.
	 */
	public Variable(Variable source) {
		copy(source);
	}

	/**
	 * Casts source to Variable, so any other type throws ClassCastException. The references are
	 * assigned, not cloned, so both objects share the same related entities and the same keyword
	 * list. The id is not copied.
	 */
	public void copy(Object source) {
		Variable s = (Variable) source;
		this.code = s.getCode();
		this.abbreviation = s.getAbbreviation();
		this.definition = s.getDefinition();
		this.valueType = s.getValueType();
		this.dataType = s.getDataType();
		this.timeUnit = s.getTimeUnit();
		this.offering = s.getOffering();
		this.physicalProperty = s.getPhysicalProperty();
		this.unit = s.getUnit();
		this.sampleMedium = s.getSampleMedium();
		this.sampleType = s.getSampleType();
		this.keywordDefinitions = s.getKeywordDefinitions();
		this.modified = s.getModified();
	}

	public ITable getPersistedRecord(Session session, ITable record) {
		String tableClass = record.getClass().getSimpleName();
		Variable entry = (Variable) record;
		// In SQL abbreviation=:abbreviation is never true when either side is null, so the second
		// branch lets two null abbreviations match. For example, code "X" with a null abbreviation
		// finds a row "X"/null but not a row "X"/"x".
		String hql = "FROM " + tableClass + " "
				+ "WHERE code=:code AND (abbreviation=:abbreviation OR abbreviation IS NULL AND :abbreviation IS NULL)";
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = (List<ITable>) session.createQuery(hql)
					.setParameter("code", entry.getCode())
					.setParameter("abbreviation", entry.getAbbreviation())
					.list();
			tx.commit();
			if (list == null || list.size() == 0)
				return null;
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			if (tx.isActive())
				tx.commit();
		}
		if (list == null || list.size() == 0)
			return null;
		// The query has no ORDER BY, so when several rows match, which one comes first is up to
		// the database.
		return list.get(0);
	}

	/**
	 * Keeps any non-zero id and otherwise draws the next value from ODMTableSequencer, then
	 * returns the id either way.
	 */
	public Long createId(Session session) {
		if (getId() == null || getId().longValue() == 0L)
			setId(new ODMTableSequencer().getNextId(session));
		return getId();
	}

	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// Only node 0 sends; every other node returns at once and is expected to call
		// receiveClassData.
		if (MpiUtils.getNode() > 0)
			return;
		// A null reference is sent as a blank instance because receiveClassData always reads one
		// record per reference, so this keeps the stream in step. The order value type, data type,
		// offering, physical property, time unit, unit, sample medium, sample type must match the
		// receiver.
		try {
			// send the referenced entities
			if (valueType == null)
				new ValueType().sendClassData();
			else
				valueType.sendClassData();
			if (dataType == null)
				new DataType().sendClassData();
			else
				dataType.sendClassData();
			if (offering == null)
				new Offering().sendClassData();
			else
				offering.sendClassData();
			if (physicalProperty == null)
				new PhysicalProperty().sendClassData();
			else
				physicalProperty.sendClassData();
			if (timeUnit == null)
				new Unit().sendClassData();
			else
				timeUnit.sendClassData();
			if (unit == null)
				new Unit().sendClassData();
			else
				unit.sendClassData();
			if (sampleMedium == null)
				new SampleMedium().sendClassData();
			else
				sampleMedium.sendClassData();
			if (sampleType == null)
				new SampleType().sendClassData();
			else
				sampleType.sendClassData();
			// send list of keywords
			if (keywordDefinitions != null) {
				// The count goes first so the receiver knows how many keyword records to read, and
				// a null list is sent as count 0.
				MpiUtils.sendInteger(keywordDefinitions.size());
				for (KeywordDefinition k : keywordDefinitions)
					k.sendClassData();
			} else
				MpiUtils.sendInteger(0);
			// send simple class members
			MpiUtils.sendLong(id);
			// The scalar fields follow the entities in the order id, code, abbreviation,
			// definition, modified, mirroring receiveClassData.
			MpiUtils.sendString(code);
			MpiUtils.sendString(abbreviation);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			logger.debug("Variable data sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending variable data from node "
					+ MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	/**
	 * Replaces every reference with a new object filled from the stream. A reference that was null
	 * on the sender therefore arrives as a blank object, not null. Returns this so the call can be
	 * chained.
	 */
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// receive the referenced entities
			valueType = new ValueType();
			valueType.receiveClassData();
			dataType = new DataType();
			dataType.receiveClassData();
			offering = new Offering();
			offering.receiveClassData();
			physicalProperty = new PhysicalProperty();
			physicalProperty.receiveClassData();
			timeUnit = new Unit();
			timeUnit.receiveClassData();
			unit = new Unit();
			unit.receiveClassData();
			sampleMedium = new SampleMedium();
			sampleMedium.receiveClassData();
			sampleType = new SampleType();
			sampleType.receiveClassData();
			// receive keywordDefinitions
			int length = MpiUtils.receiveInteger();
			keywordDefinitions = new ArrayList<KeywordDefinition>();
			for (int l = 0; l < length; l++) {
				KeywordDefinition k = new KeywordDefinition();
				k.receiveClassData();
				keywordDefinitions.add(k);
			}
			// receive simple class members
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			abbreviation = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
			return this;
		} catch (Exception e) {
			logger.error("Problems receiving unit data into node "
					+ MpiUtils.getNode() + "\n" + e);
			throw e;
		}
	}

	public String exportRecord() {
		String s = ";";
		String r;
		String st = "";
		try {
			// A null sampleType makes getId throw, and the catch leaves st as "", so the column is
			// empty.
			st = this.sampleType.getId().toString();
		} catch (Exception e) {
		}
		// The columns follow exportTitle's order. Data type, offering, physical property, sample
		// medium and value type are dereferenced without a null check.
		r = new String(id + s + Utils.trim(abbreviation) + s
				+ Utils.trim(code) + s + dataType.getId() + s
				+ Utils.trim(definition) + s + offering.getId() + s
				+ physicalProperty.getId() + s + sampleMedium.getId() + s + st
				+ s + (timeUnit == null ? null : timeUnit.getId()) + s + (unit == null ? null : unit.getId()) + s
				+ valueType.getId() + s + modified);
		// Keyword ids are listed inside braces, each followed by a comma; ids 3 and 7 give
		// "{3,7,}", and a null list gives "{}".
		r += s + "{";
		if (this.keywordDefinitions != null)
			for (KeywordDefinition k : this.keywordDefinitions)
				r += k.getId() + ",";
		r += "}";
		// Every "null" produced by concatenating a null value, such as a missing unit id, becomes
		// an empty field. Any literal "null" inside code, abbreviation or definition is removed
		// too.
		return r.replace("null", "");
	}

	/**
	 * Header names line up one-to-one with the columns written by exportRecord.
	 */
	public String exportTitle() {
		String s = ";";
		return new String("id" + s + "abbreviation" + s + "code" + s
				+ "datatypeid" + s + "definition" + s + "offeringid" + s
				+ "physicalpropertyid" + s + "samplemediumid" + s
				+ "sampletypeid" + s + "timeunitid" + s + "unitid" + s
				+ "valuetypeid" + s + "modified" + s + "{variablekeywordids}");
	}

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

	public ValueType getValueType() {
		return valueType;
	}

	public void setValueType(ValueType valueType) {
		this.valueType = valueType;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public Unit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(Unit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public SampleMedium getSampleMedium() {
		return sampleMedium;
	}

	public void setSampleMedium(SampleMedium sampleMedium) {
		this.sampleMedium = sampleMedium;
	}

	/**
	 * Returns the list the entity holds, not a copy, so changes made through it change this
	 * Variable.
	 */
	public List<KeywordDefinition> getKeywordDefinitions() {
		return keywordDefinitions;
	}

	/**
	 * Stores the given list itself, so later changes to the caller's list are seen here.
	 */
	public void setKeywordDefinitions(
			List<KeywordDefinition> keywordDefinitions) {
		this.keywordDefinitions = keywordDefinitions;
	}

	public PhysicalProperty getPhysicalProperty() {
		return physicalProperty;
	}

	public void setPhysicalProperty(PhysicalProperty physicalProperty) {
		this.physicalProperty = physicalProperty;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public Offering getOffering() {
		return offering;
	}

	public void setOffering(Offering offering) {
		this.offering = offering;
	}

	public SampleType getSampleType() {
		return sampleType;
	}

	public void setSampleType(SampleType sampleType) {
		this.sampleType = sampleType;
	}

}
