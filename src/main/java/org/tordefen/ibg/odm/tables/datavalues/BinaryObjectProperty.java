/*
 * Maps one stored text value of a binary object, tied to a binary object type and a property name,
 * onto an audited Hibernate table. Records are found again by their id through getPersistedRecord,
 * get a fresh id from the shared sequencer in createId, and are flattened to semicolon-separated
 * rows by exportTitle and exportRecord. For MPI, sendClassData on node 0 writes the name's fields,
 * then the type's fields, then this record's own fields. receiveClassData on the other nodes must
 * read them back in exactly that order.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

/**
 * 
 * Generic values of a given binary object.
 * 
 */
@Audited
@Entity
@Table(name = "binaryobjectproperties", catalog = "observationreferences")
public class BinaryObjectProperty implements ITable {

	private static final long serialVersionUID = 1128927130284091115L;

	@Id
	@Column(name = "objectid")
	protected Long id;
	
	@Column(columnDefinition = "text")
	protected String propertyvalue;
	
	/**
	 * Loaded lazily. Saving or updating this record cascades the save or update to its type row,
	 * and the join column may not be null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ org.hibernate.annotations.CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "objecttypeid", nullable = false)
	protected BinaryObjectType binaryObjectType;
	
	/**
	 * Uses the same lazy loading and save-update cascade as the type link, here for the property
	 * name row.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ org.hibernate.annotations.CascadeType.SAVE_UPDATE })
	@JoinColumn(name = "propertynameid", nullable = false)
	protected BinaryObjectPropertyName propertyName;
	
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public BinaryObjectProperty(Long id,
			                    BinaryObjectType binaryObjectType,
			                    BinaryObjectPropertyName propertyName,
			                    String propertyvalue, 
			                    Date modified) {
		this.id = id;
		this.propertyvalue = propertyvalue;
		this.binaryObjectType = binaryObjectType;
		this.propertyName = propertyName;
		this.modified = modified;
	}

	public BinaryObjectProperty() {
	}

	public BinaryObjectProperty(BinaryObjectProperty o) {
		copy(o);
	}

	/**
	 * Copies every mapped field except id, so an object built by the copy constructor has a null
	 * id until createId or setId sets it. The argument must be a BinaryObjectProperty, or the cast
	 * throws ClassCastException. Parents are shared by reference, not duplicated.
	 */
	public void copy(Object o) {
		BinaryObjectProperty source = (BinaryObjectProperty) o;

		this.propertyvalue = source.getPropertyvalue();
		this.binaryObjectType = source.getBinaryObjectType();
		this.propertyName = source.getPropertyName();
		this.modified = source.getModified();
	}

	/**
	 * Looks up the stored row whose id equals the id of o, using the runtime class name of o as
	 * the HQL entity name. The query runs in its own transaction. It returns null when nothing
	 * matches, rolls back and rethrows on failure, and otherwise returns the first row.
	 */
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();		
		BinaryObjectProperty property = (BinaryObjectProperty)o;		
		String hql = new StringBuilder("FROM ").append(tableClass)
				   .append(" WHERE id='").append(property.getId())
				   .append("'")
				   .toString();
		
		List<ITable> list = null;

		Transaction tx = session.beginTransaction();

		try {
			list = session.createQuery(hql).list();
			tx.commit();

			if (list==null || list.size()==0)
				return null;
		}
		catch (Exception e) {
			tx.rollback();
			throw e;
		}
		finally {
			// Commits only if the transaction is still open. After the normal commit or the
			// rollback it is no longer active, so this does nothing.
			if (tx.isActive())
				tx.commit();
		}
		return list.get(0);
	}

	/**
	 * Keeps any existing id and draws a new one from the sequencer only when id is null or 0. For
	 * example, id 0 is replaced by the next sequence value, while id 42 is returned unchanged.
	 */
	public Long createId(Session session) {

		if (this.getId()==null || this.getId()==0)
			this.setId(new ODMTableSequencer().getNextId(session));

		return this.getId();    	
	}

	@Override
	public String toString() {
		return new StringBuilder("BinaryObjectProperty [id=").append(id)
																	.append(", propertyvalue=")			.append(propertyvalue)
																	.append(", binaryObjectType=")		.append(binaryObjectType)
																	.append(", propertyName=")			.append(propertyName)
																	.append(", modified=")				.append(modified)
																	.append("]").toString();
	}

	/**
	 * Writes the parents as their ids rather than their toString output, in the same column order
	 * that exportTitle gives.
	 */
	public String exportRecord()
	{
		String s = ";";
		String b = "";
		if ( binaryObjectType != null )
			b = Long.toString(binaryObjectType.getId());

		String p = "";
		if ( propertyName != null )
			p = Long.toString(propertyName.getId());
		
		// The regex deletes "null" only where it fills a whole field, that is, when it is preceded
		// by the start or a semicolon and followed by the end or a semicolon. For example,
		// "7;3;null;abc;null" becomes "7;3;;abc;", while a value such as "nullable" stays intact.
		return new String( id             + s +
			               b              + s +
			               p              + s +
				           propertyvalue  + s +
				           modified ).replaceAll("(?<![^;])null(?![^;])", "");
	}

	public String exportTitle()
	{
		String s = ";";
		return new String( new StringBuilder("id").append(s)
				                                              .append("binaryobjecttypeid").append(s)
				                                              .append("propertynameid").append(s)
				                                              .append("propertyvalue").append(s)
				                                              .append("modified").toString() );    	
	}

	/**
	 * Only node 0 sends; every other node returns at once. Parents go first, name then type. A new
	 * empty instance is sent for a missing parent, so the receiver still reads the same sequence
	 * of values.
	 */
	public void sendClassData() throws Exception
	{
		if (MpiUtils.getNode() > 0)
			return;

		// Sending parents
		if (this.propertyName == null)
			new BinaryObjectPropertyName().sendClassData();
		else
			this.propertyName.sendClassData();
		
		if (this.binaryObjectType == null)
			new BinaryObjectType().sendClassData();
		else
			this.binaryObjectType.sendClassData();
		
		// Sending class properties
		MpiUtils.sendLong(this.id);
		MpiUtils.sendString(this.propertyvalue);
		MpiUtils.sendDate(this.modified);
	}

	/**
	 * Reads in exactly the order sendClassData writes: name fields, type fields, then id, value
	 * and modified date. Reordering either side shifts every later value. New parent objects are
	 * always created, replacing any existing ones, and this is returned.
	 */
	public Object receiveClassData() throws Exception
	{
		//receiving
		this.propertyName = new BinaryObjectPropertyName();
		this.propertyName.receiveClassData();
		
		this.binaryObjectType = new BinaryObjectType();
		this.binaryObjectType.receiveClassData();
		
		this.id = MpiUtils.receiveLong();
		this.propertyvalue = MpiUtils.receiveString();
		this.modified = MpiUtils.receiveDate();
		return this;
	}
	
	// *********************** GET/SET Methods ***********************

	public Long getId()
	{
		return (this.id);
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getPropertyvalue()
	{
		return (this.propertyvalue);
	}

	public void setPropertyvalue(String propertyvalue)
	{
		this.propertyvalue = propertyvalue;
	}
	
	public BinaryObjectType getBinaryObjectType()
	{
		return (this.binaryObjectType);
	}

	public void setBinaryObjectType(BinaryObjectType binaryObjectType)
	{
		this.binaryObjectType = binaryObjectType;
	}

	public BinaryObjectPropertyName getPropertyName()
	{
		return (this.propertyName);
	}

	public void setPropertyName(BinaryObjectPropertyName propertyName)
	{
		this.propertyName = propertyName;
	}

	public Date getModified()
	{
		return (this.modified);
	}

	public void setModified(Date modified)
	{
		this.modified = modified;
	}

}
