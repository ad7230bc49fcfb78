/*
 * Maps one observation value to a row that is unique per site, variable and end timestamp, and
 * carries it between the database, semicolon-separated export text and MPI nodes. createId draws a
 * new key from DataValuesSequencer only when none is set. getPersistedObject and
 * getPersistedRecord look up the stored row with the same site, variable and timestampto, and
 * getPreviousDatasets loads the rows just before it. exportTitle and exportRecord write the header
 * and one row in the same column order. sendClassData and receiveClassData must stream the twelve
 * referenced objects and then the scalar fields in one fixed order, with only node 0 sending.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.sequences.DataValuesSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.management.FileImportLog;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.samples.Sample;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

/**
 * With table-per-class inheritance each subclass gets its own table, and HQL on an entity name
 * also covers its subclasses; the unique constraint allows at most one row per timestampto, site
 * and variable in this table, which is the same triple the lookup methods search on.
 */
@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "observationreferences.datavalues", uniqueConstraints={@UniqueConstraint(columnNames={"timestampto", "siteid", "variableid"})})
public  class DataValue implements ITable {

	private static final long serialVersionUID =-923979475612731472L;


	// Primary key in column objectid; createId treats both null and 0 as not yet assigned.
	@Id
	@Column(name="objectid")
	protected Long id;

	// Required end of the measured interval; it is part of the unique key and the ordering key of
	// getPreviousDatasets.
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=false)
	protected Date timestampto;
	
	// Optional start of the interval; exportRecord leaves the column empty when it is null.
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)
	protected Date timestampfrom;

	// Loaded lazily, and merging a DataValue also merges the Site's state because of the MERGE
	// cascade; the same pattern holds for every reference below.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="siteid", nullable=false)
	protected Site site=null;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="variableid", nullable=false)
	protected Variable variable=null;
	
	// Required by the mapping; it is streamed over MPI like the other references, but the modified
	// date beside it is not.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="modifiedsourceid", nullable=false)
	protected Source modifiedSource=null;

	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=false)
	protected Date modified;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="censorcodeid", nullable=true)
	protected 	CensorCode censorCode = null;

	// Required numeric value; a null here fails the NOT NULL column on insert.
	@Column(nullable=false)
	protected Double datavalue;
	
	// Stored as a large object; it is neither sent nor received over MPI, so a received record
	// keeps whatever array it held before.
	@Lob
	protected byte[] binobject;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="binobjecttypeid", nullable=true)
	protected 	BinaryObjectType binaryObjectType = null;
	
	protected Double datavalueaccuracy;
	
	protected Double offsetvalue;
	
	// id of the value this one is derived from
	@Column(columnDefinition="text")
	protected String derivedfrom;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="offsettypeid", nullable=true)
	protected 	OffsetType offsetType = null;

	// Optional link to a sample; null leaves the sampleid column empty in exports.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="sampleid", nullable=true)
	protected Sample sample = null;

	// Required by the mapping; on send a null reference is replaced by a fresh default
	// SensorInstance to keep the MPI stream aligned.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="sensorinstanceid", nullable=false)
	protected 	SensorInstance sensorInstance = null;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="sensorcomponentid", nullable=false)
	protected 	SensorComponent sensorComponent = null;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="qualifierid", nullable=false)
	protected QualifierGroup qualifierGroup = null;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="processingstatusid", nullable=false)
	protected ProcessingStatus processingStatus = null;
	
	// Optional link to the import that produced this value.
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value={org.hibernate.annotations.CascadeType.MERGE})
	@JoinColumn(name="importid", nullable=true)
	protected FileImportLog fileImportLog = null;



	// No-argument constructor, as Hibernate requires to instantiate entities; it is also the
	// starting state before receiveClassData fills the object.
	public DataValue() {
	}

	
	
	// Repeated calls keep the same key: with id 42 it stays 42, and with id null or 0 the
	// sequencer's next value is stored and returned.
	@Override
	public Long createId(Session session)
	{
		if(getId()==null || getId()==0)
			setId(new DataValuesSequencer().getNextId(session));
		return getId();
	}

	
	
	// Matches on site id, variable id and timestampto, with the timestamp written into the HQL
	// text through Date.toString inside quotes. It runs in its own transaction on the given
	// session and returns the first hit or null.
	public ITable getPersistedObject(Session session, DataValue dataValue) {
		String hql = new StringBuilder("FROM DataValue WHERE site.id=").append(dataValue.getSite().getId()).append(" AND variable.id=").append(dataValue.getVariable().getId()).append(" AND timestampto='").append(dataValue.getTimestampto()).append("'").toString();
		List<ITable> list=null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).list();
			tx.commit();
			// No match gives null, not an empty result; the transaction has already been committed
			// by this point.
			if (list==null || list.size()==0)
				return null;
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			// Commits only if the transaction is still open, which does not happen after the
			// commit or rollback above.
			if (tx.isActive())
				tx.commit();
		}
		// Because the HQL also covers subclass tables, more than one row can come back; only the
		// first is returned.
		return list.get(0);

	}



	/**
	 * Loads previous datasets and sort them by timestamp
	 * @param dataValueObject the datavalues class
	 * @param NumberOfDatasets number of elements
	 * @param session open session
	 * @return <dataValue with list of previous datasets 
	 * @throws Exception
	 */
	public  List<DataValue > getPreviousDatasets(Object dataValueObject, int NumberOfDatasets, Session session) throws Exception {
		// A non-DataValue argument fails here with ClassCastException before any query runs.
		DataValue  d = (DataValue) dataValueObject;
		// The runtime class name is used as the entity name, so a subclass instance is compared
		// only with rows of its own entity type and its subclasses.
		Class dataTableClass=dataValueObject.getClass();
		// Selects rows with a strictly earlier timestampto for the same variable and site, newest
		// first, so the row limit keeps the closest predecessors.
		String hql = new StringBuilder("FROM ").append(dataTableClass.getSimpleName()).append(" WHERE variable.id=").append(d.getVariable().getId()).append(" AND timestampto<'").append(d.getTimestampto().toString()).append("' AND site.id=").append(d.getSite().getId()).append(" ORDER BY timestampto DESC").toString();
		Transaction tx = session.beginTransaction();
		try {

			Query query = session.createQuery(hql);
			// Example: with N=3 and earlier rows at 10:00, 11:00, 12:00 and 13:00 for a value at
			// 14:00, the descending query keeps 13:00, 12:00 and 11:00.
			query.setMaxResults(NumberOfDatasets);
			List<DataValue> result=query.list();
			tx.commit();
			// No earlier rows gives null rather than an empty list, so callers must check for
			// null.
			if (result==null || result.size()==0)
				return null;
			// Re-sorts ascending, so the example becomes 11:00, 12:00, 13:00 and the last element
			// is the nearest predecessor.
			Collections.sort(result, new Comparator<DataValue>() {
				public int compare(DataValue m1, DataValue m2) {
					return m1.getTimestampto().compareTo( m2.getTimestampto());

				}
			});

			return result;

		} catch (Exception e) {
			// Rolls back, prints the trace and rethrows, so callers still see the original
			// exception.
			tx.rollback();
			e.printStackTrace();
			throw e;
		}
	}


	// Each reference is reduced to its id, or null when absent, and each date to Joda's ISO 8601
	// text. The 21 columns must stay in the order exportTitle writes them, because a reader pairs
	// header and row by position.
	@Override
	public String exportRecord()
	{
		String separator=";";
		Long binaryobjecttypeid=null;
		Long censorcodeid=null;
		Long modifiedsourceid=null;
		Long variableid=null;
		Long siteid=null;
		Long sensorinstanceid=null;
		Long sampleid=null;
		Long qualifiergroupid=null;
		Long processingstatus=null;
		Long fileImportLogid=null;
		Long offsettypeid=null;
		Long sensorComponentId=null;


		if(binaryObjectType!=null) binaryobjecttypeid=binaryObjectType.getId();
		if(censorCode!=null) censorcodeid=censorCode.getId();
		if(fileImportLog!=null) fileImportLogid=fileImportLog.getId();
		if(sensorComponent!=null) sensorComponentId=sensorComponent.getId();
		if(offsetType!=null) offsettypeid=offsetType.getId();
		if(processingStatus!=null) processingstatus=processingStatus.getId();
		if(qualifierGroup!=null) qualifiergroupid=qualifierGroup.getId();
		if(sample!=null) sampleid=sample.getId();
		if(sensorInstance!=null) sensorinstanceid=sensorInstance.getId();
		if(site!=null) siteid=site.getId();
		if(modifiedSource!=null) modifiedsourceid=modifiedSource.getId();
		if(variable!=null) variableid=variable.getId();
		
		// Joda's DateTime.toString gives ISO 8601 with the offset of the default time zone.
		String from=null, to=null, mod=null;
		if(timestampfrom!=null)from=new DateTime(timestampfrom).toString();
		if(timestampto!=null)to=new DateTime(timestampto).toString();	
		if(modified!=null)mod=new DateTime(modified).toString();
				
		// Concatenation writes absent values as the text null, which the first replace turns into
		// empty fields. Example: id 5, datavalue 1.5 and everything else null give 5, three empty
		// fields, 1.5, then sixteen empty fields. The second replace strips newlines so each
		// record stays on one line.
		return new String(
						  id+separator+
						  binaryobjecttypeid+separator+
						  binobject+separator+
						  censorcodeid+separator+
						  datavalue+separator+
						  datavalueaccuracy+separator+
						  fileImportLogid+separator+
						  sensorComponentId+separator+
						  offsettypeid+separator+
						  offsetvalue+separator+
						  derivedfrom+separator+
						  processingstatus+separator+
						  qualifiergroupid+separator+
						  sampleid+separator+
						  sensorinstanceid+separator+
						  siteid+separator+
						  from+separator+
						  to+separator+
						  modifiedsourceid+separator+
						  mod+separator+
						  variableid).replace("null","").replace("\n","");
	}
	
	// Header line of 21 names joined by semicolons, in exactly the column order of exportRecord.
	@Override
	public String exportTitle()
	{
		String separator=";";
		return new String(new StringBuilder().
				  append(		"id").append(separator).
				  append(		"binaryobjecttypeid").append(separator).
				  append(		"binobject").append(separator).
				  append(		"censorcodeid").append(separator).
				  append(		"datavalue").append(separator).
				  append(		"datavalueaccuracy").append(separator).
				  append(		"fileImportLogid").append(separator).
				  append(		"sensorComponentId").append(separator).
				  append(		"offsettypeid").append(separator).
				  append(		"offsetvalue").append(separator).
				  append(		"derivedfrom").append(separator).
				  append(		"processingstatusid").append(separator).
				  append(		"qualifiergroupid").append(separator).
				  append(		"sampleid").append(separator).
				  append(		"sensorinstanceid").append(separator).
				  append(		"siteid").append(separator).
				  append(		"timestampfrom").append(separator).
				  append(		"timestampto").append(separator).
				  append(		"modifiedsourceid").append(separator).
				  append(		"modified").append(separator).
				  append(		"variableid").toString());
	}
	
	/**
	 * 
	 * @param id
	 * @param binaryObjectType
	 * @param binobject
	 * @param censorCode
	 * @param datavalue
	 * @param datavalueaccuracy
	 * @param fileImportLog
	 * @param offsetType
	 * @param offsetvalue
	 * @param processingStatus
	 * @param qualifierGroup
	 * @param sample
	 * @param sensorInstance
	 * @param site
	 * @param timestampfrom
	 * @param timestampto
	 * @param modifiedSource
	 * @param modified
	 * @param variable
	 * @param sensorComponent
	 */
	public DataValue(Long id,
			BinaryObjectType binaryObjectType, byte[] binobject,
			CensorCode censorCode, Double datavalue, Double datavalueaccuracy,
			FileImportLog fileImportLog, SensorComponent sensorComponent, OffsetType offsetType, 
			Double offsetvalue, ProcessingStatus processingStatus,
			QualifierGroup qualifierGroup, Sample sample,
			SensorInstance sensorInstance, Site site, Date timestampfrom,
			Date timestampto, Source modifiedSource, Date modified,
			Variable variable) {
		// This constructor does not set derivedfrom, so it starts as null. The parameter order
		// differs from the field order, so arguments must follow the signature, not the field
		// list.
		super();
		this.id = id;
		this.timestampto = timestampto;
		this.timestampfrom = timestampfrom;
		this.modifiedSource = modifiedSource;
		this.site = site;
		this.variable = variable;
		this.sensorComponent = sensorComponent;
		this.censorCode = censorCode;
		this.datavalue = datavalue;
		this.binobject = binobject;
		this.binaryObjectType = binaryObjectType;
		this.datavalueaccuracy = datavalueaccuracy;
		this.offsetvalue = offsetvalue;
		this.offsetType = offsetType;
		this.sample = sample;
		this.qualifierGroup = qualifierGroup;
		this.processingStatus = processingStatus;
		this.fileImportLog = fileImportLog;
		this.sensorInstance = sensorInstance;
		this.modified = modified;
	}



	// Copies the id first and then every other field through copy; referenced entities and the
	// byte array are shared with the source, not cloned.
	public DataValue(DataValue dataValues) {
		this.id = dataValues.id;
		copy(dataValues);
	}


	// Same search as getPersistedObject, except that timestampto is bound as a query parameter, so
	// Hibernate passes the Date itself instead of its text. The entity name comes from the
	// record's runtime class; the method returns the first match or null.
	@Override
	public ITable getPersistedRecord(Session session, ITable record) {
		String tableClass=record.getClass().getSimpleName();
		DataValue dataValue=(DataValue) record;
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE site.id=").append(dataValue.getSite().getId()).append(" AND variable.id=").append(dataValue.getVariable().getId()).append(" AND timestampto=:timestampto").toString();
		List<ITable> list=null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql).setParameter("timestampto", dataValue.getTimestampto()).list();
			tx.commit();
			if (list==null || list.size()==0)
				return null;
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			if (tx.isActive())
				tx.commit();
		}
		return list.get(0);
	}

	// Overwrites every mapped field except id, so a record can take over another's values while
	// keeping its own key. References and the byte array are assigned, not cloned; an argument
	// that is not a DataValue throws ClassCastException.
	@Override
	public void copy(Object other)
	{
		DataValue source=(DataValue)other;
		timestampfrom=source.timestampfrom;
		timestampto=source.timestampto;
		modifiedSource=source.modifiedSource;
		modified=source.getModified();
		site=source.site;
		variable=source.variable;
		sensorComponent=source.sensorComponent;
		censorCode=source.censorCode;
		datavalue=source.datavalue;
		datavalueaccuracy=source.datavalueaccuracy;
		offsetvalue=source.offsetvalue;
		derivedfrom=source.derivedfrom;
		offsetType=source.offsetType;
		sample=source.sample;
		qualifierGroup=source.qualifierGroup;
		processingStatus=source.processingStatus;
		fileImportLog=source.fileImportLog;
		binobject=source.binobject;
		binaryObjectType=source.binaryObjectType;
		sensorInstance=source.sensorInstance;
	}





	// Must read in the exact order sendClassData writes: the twelve referenced objects from
	// binaryObjectType to fileImportLog, then id, timestampfrom, timestampto, datavalue,
	// datavalueaccuracy, offsetvalue and derivedfrom. Each reference is replaced by a new instance
	// filled from the stream, while modified and binobject are left untouched.
	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			binaryObjectType=new 	BinaryObjectType();
			binaryObjectType.receiveClassData();
			site=new 	Site();
			site.receiveClassData();
			variable=new 	Variable();
			variable.receiveClassData();
			sensorComponent=new 	SensorComponent();
			sensorComponent.receiveClassData();
			censorCode=new 	CensorCode();
			censorCode.receiveClassData();
			offsetType=new 	OffsetType();
			offsetType.receiveClassData();
			modifiedSource=new 	Source();
			modifiedSource.receiveClassData();
			sample=new 	Sample();
			sample.receiveClassData();
			sensorInstance=new 	SensorInstance();
			sensorInstance.receiveClassData();
			qualifierGroup=new 	QualifierGroup();
			qualifierGroup.receiveClassData();
			processingStatus=new 	ProcessingStatus();
			processingStatus.receiveClassData();
			fileImportLog=new 	FileImportLog();
			fileImportLog.receiveClassData();
			
			id=MpiUtils.receiveLong();
			timestampfrom=MpiUtils.receiveDate();
			timestampto=MpiUtils.receiveDate();
			datavalue=MpiUtils.receiveDouble();
			datavalueaccuracy=MpiUtils.receiveDouble();
			offsetvalue=MpiUtils.receiveDouble();
			derivedfrom=MpiUtils.receiveString();
			
			return this;

		} catch (Exception e) {
			// Logs the receiving node and the exception, then rethrows so the caller can stop the
			// exchange.
			logger.error(new StringBuilder("Problems receiving data values from node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
			throw e;
		}
	}

	// Returns at once on any node numbered above 0, so only node 0 writes. A null reference is
	// sent as a new default instance so every receiver still reads twelve objects and stays in
	// step with the stream.
	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		if(MpiUtils.getNode()>0)
			return;
		try {
			if(binaryObjectType==null)
				new BinaryObjectType().sendClassData();
			else 
				binaryObjectType.sendClassData();
			if(site==null)
				new Site().sendClassData();
			else 
				site.sendClassData();		
			if(variable==null)
				new Variable().sendClassData();
			else 
				variable.sendClassData();
			if(sensorComponent==null)
				new SensorComponent().sendClassData();
			else 
				sensorComponent.sendClassData();
			if(censorCode==null)
				new CensorCode().sendClassData();
			else 
				censorCode.sendClassData();
			if(offsetType==null)
				new OffsetType().sendClassData();
			else 
				offsetType.sendClassData();
			if(modifiedSource==null)
				new Source().sendClassData();
			else 
				modifiedSource.sendClassData();
			if(sample==null)
				new Sample().sendClassData();
			else 
				sample.sendClassData();
			if(sensorInstance==null)
				new SensorInstance().sendClassData();
			else 
				sensorInstance.sendClassData();
			if(qualifierGroup==null)
				new QualifierGroup().sendClassData();
			else 
				qualifierGroup.sendClassData();
			
			if(processingStatus==null)
				new ProcessingStatus().sendClassData();
			else 
				processingStatus.sendClassData();
			
			if(fileImportLog==null)
				new FileImportLog().sendClassData();
			else 
				fileImportLog.sendClassData();
			
			
			// The scalar fields follow the objects in the same order receiveClassData reads them;
			// modified and binobject are not sent.
			MpiUtils.sendLong(id);
			MpiUtils.sendDate(timestampfrom);
			MpiUtils.sendDate(timestampto);
			MpiUtils.sendDouble(datavalue);
			MpiUtils.sendDouble(datavalueaccuracy);
			MpiUtils.sendDouble(offsetvalue);
			MpiUtils.sendString(derivedfrom);
			logger.debug("Data values sent to slave nodes.");

		} catch (Exception e) {
			// Logs the sending node and rethrows, so a partial send surfaces to the caller.
			logger.error(new StringBuilder("Problems sending data values to from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
			throw e;
		}	
	}




	// Prints the byte array's contents through Arrays.toString; it also touches every lazily
	// fetched reference, which may need an open session.
	@Override
	public String toString() {
		return "DataValue [id=" + id + ", timestampto=" + timestampto
				+ ", timestampfrom=" + timestampfrom + ", site=" + site
				+ ", variable=" + variable + ", sensorComponent=" + sensorComponent
				+ ", modifiedSource=" + modifiedSource + ", modified=" + modified
				+ ", censorCode=" + censorCode + ", datavalue=" + datavalue
				+ ", binobject=" + Arrays.toString(binobject)
				+ ", binaryObjectType=" + binaryObjectType
				+ ", datavalueaccuracy=" + datavalueaccuracy + ", offsetvalue="
				+ offsetvalue + ", derivedfrom=" + derivedfrom + ", offsetType=" + offsetType + ", sample=" + sample
				+ ", sensorInstance=" + sensorInstance + ", qualifierGroup="
				+ qualifierGroup + ", processingStatus=" + processingStatus
				+ ", fileImportLog=" + fileImportLog + "]";
	}

	@Override
	public Long getId() {
		return id;
	}

	// Setting 0 or null lets the next createId call draw a fresh key from the sequencer.
	public void setId(Long id) {
		this.id = id;
	}

	public Date getTimestampto() {
		return timestampto;
	}

	// Changing this after the row is stored changes its unique key, and the lookup methods will
	// then match on the new value.
	public void setTimestampto(Date timestampto) {
		this.timestampto = timestampto;
	}

	public Date getTimestampfrom() {
		return timestampfrom;
	}

	public void setTimestampfrom(Date timestampfrom) {
		this.timestampfrom = timestampfrom;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public Variable getVariable() {
		return variable;
	}

	public void setVariable(Variable variable) {
		this.variable = variable;
	}

	public CensorCode getCensorCode() {
		return censorCode;
	}

	public void setCensorCode(CensorCode censorCode) {
		this.censorCode = censorCode;
	}

	public Double getDatavalue() {
		return datavalue;
	}

	public void setDatavalue(Double datavalue) {
		this.datavalue = datavalue;
	}

	public byte[] getBinobject() {
		return binobject;
	}

	public void setBinobject(byte[] binobject) {
		this.binobject = binobject;
	}

	public BinaryObjectType getBinaryObjectType() {
		return binaryObjectType;
	}

	public void setBinaryObjectType(BinaryObjectType binaryObjectType) {
		this.binaryObjectType = binaryObjectType;
	}

	public Double getDatavalueaccuracy() {
		return datavalueaccuracy;
	}

	public void setDatavalueaccuracy(Double datavalueaccuracy) {
		this.datavalueaccuracy = datavalueaccuracy;
	}

	public Double getOffsetvalue() {
		return offsetvalue;
	}

	public void setOffsetvalue(Double offsetvalue) {
		this.offsetvalue = offsetvalue;
	}

	public String getDerivedfrom() {
		return derivedfrom;
	}

	public void setDerivedfrom(String derivedfrom) {
		this.derivedfrom = derivedfrom;
	}

	public OffsetType getOffsetType() {
		return offsetType;
	}

	public void setOffsetType(OffsetType offsetType) {
		this.offsetType = offsetType;
	}

	public Sample getSample() {
		return sample;
	}

	public void setSample(Sample sample) {
		this.sample = sample;
	}

	public SensorInstance getSensorInstance() {
		return sensorInstance;
	}

	public void setSensorInstance(SensorInstance sensorInstance) {
		this.sensorInstance = sensorInstance;
	}

	public QualifierGroup getQualifierGroup() {
		return qualifierGroup;
	}

	public void setQualifierGroup(QualifierGroup qualifierGroup) {
		this.qualifierGroup = qualifierGroup;
	}

	public ProcessingStatus getProcessingStatus() {
		return processingStatus;
	}

	public void setProcessingStatus(ProcessingStatus processingStatus) {
		this.processingStatus = processingStatus;
	}

	public FileImportLog getFileImportLog() {
		return fileImportLog;
	}

	public void setFileImportLog(FileImportLog fileImportLog) {
		this.fileImportLog = fileImportLog;
	}

	public Source getModifiedSource() {
		return modifiedSource;
	}

	public void setModifiedSource(Source modifiedSource) {
		this.modifiedSource = modifiedSource;
	}

	// Not part of the MPI stream, so after receiveClassData this keeps its earlier value, and it
	// is null on an object made by the no-argument constructor.
	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public SensorComponent getSensorComponent() {
		return sensorComponent;
	}

	public void setSensorComponent(SensorComponent sensorComponent) {
		this.sensorComponent = sensorComponent;
	}





}
