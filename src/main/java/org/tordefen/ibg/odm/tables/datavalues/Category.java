/*
 * Maps one fixed numeric value of a categorical variable, with its definition text and
 * modification time, onto an audited Hibernate table. getPersistedRecord finds an existing row by
 * variable id and value, and createId assigns ids from the shared sequencer. exportTitle and
 * exportRecord give a matching semicolon-separated header and row. sendClassData on node 0 first
 * sends the Variable and then this category's fields. receiveClassData on the other nodes builds a
 * fresh Variable and reads it before reading the same fields in the same order.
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

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

/**
 * 
 * This table represents database data value class capturing information about 
 * one fixed value of a categorical variable. Records are looked up by the 
 * variable ID and the value.
 * 
 */
@Audited
@Entity
@Table(name = "categories", catalog = "observationreferences")
public class Category implements ITable
{

	private static final long serialVersionUID = -8200392004427857262L;

	@Id
	@Column(name="objectid")
	protected Long id;
	
	/**
	 * Lazy link to the owning variable, required by the table. Merging a category cascades the
	 * merge to its variable.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ org.hibernate.annotations.CascadeType.MERGE })
	@JoinColumn(name = "variableid", nullable = false)
	protected Variable variable = null;

	/**
	 * The numeric category value. Together with the variable id it identifies a record in
	 * getPersistedRecord.
	 */
	@Column(nullable = false)
	protected Double datavalue = null;

	@Column(columnDefinition = "text")
	protected String definition = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;


	/**
	 * Leaves id null; createId or setId must set it before the row can be stored under its own
	 * key.
	 */
	public Category(Double datavalue, 
			        String definition,
			        Variable variable,
			        Date modified) 
	{
		this.variable = variable;
		this.datavalue = datavalue;
		this.definition = definition;
		this.modified = modified;
	}
	
	
	public Category() {
	}

	public Category(Category o) {
		copy(o);
	}


	/**
	 * Copies everything except id, and shares the same Variable object rather than a copy. A
	 * non-Category argument throws ClassCastException.
	 */
	public void copy(Object o) {
		Category source = (Category) o;
    	
		this.variable = source.getVariable();
		this.datavalue = source.getDatavalue();
		this.definition = source.getDefinition();
		this.modified = source.getModified();
	}
	
	
	/**
	 * o must hold a non-null variable, or getVariable().getId() throws NullPointerException. Both
	 * values are written into the HQL text in their string form, so variable 5 with value 2.0
	 * gives "FROM Category WHERE variable.id=5 AND datavalue=2.0". It returns null when nothing
	 * matches, rolls back and rethrows on failure, and otherwise returns the first row.
	 */
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		Category s = (Category)o;
		String hql = new StringBuilder("FROM ").append(tableClass)
				   .append(" WHERE variable.id=").append(s.getVariable().getId())
				   .append(" AND datavalue=").append(s.getDatavalue())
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
    		// Commits only if the transaction is still active. The commit or rollback above
    		// normally ends it first.
    		if (tx.isActive())
    			tx.commit();
    	}    	
		return list.get(0);
	}

	
	/**
	 * Only a null or 0 id is replaced by the next sequencer value; for example, id 0 gets a new
	 * value while id 17 stays 17.
	 */
	public Long createId(Session session) {

		if (this.getId()==null || this.getId()==0)
			this.setId(new ODMTableSequencer().getNextId(session));

		return this.getId();    	
	}

	
	/**
	 * Only node 0 sends. The variable goes first, and a new empty Variable is sent when none is
	 * set, so receivers always read the same sequence. Then come id, definition, datavalue and
	 * modified, in an order that differs from the export column order. Failures are logged and
	 * rethrown.
	 */
	public void sendClassData() throws Exception
	{
		Logger logger = Logger.getRootLogger();
		
		if (MpiUtils.getNode() > 0)
			return;

		try
		{
			if (this.variable == null)
				new Variable().sendClassData();
			else
				this.variable.sendClassData();
			
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(definition);
			MpiUtils.sendDouble(datavalue);
			MpiUtils.sendDate(modified);
			
			logger.debug("Categories sent to slave nodes.");
		}
		catch( Exception e )
		{
			logger.error("Problems sending categories from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}
	
	
	/**
	 * Must mirror sendClassData exactly: a new Variable reads its own data first, then id,
	 * definition, datavalue and modified follow. Any change to the order on one side must be made
	 * on the other.
	 */
	public Object receiveClassData() throws Exception
	{
		Logger logger = Logger.getRootLogger();
		try
		{
			//receiving
			this.variable = new Variable();
			this.variable.receiveClassData();
			
			id = MpiUtils.receiveLong();
			definition = MpiUtils.receiveString();
			datavalue = MpiUtils.receiveDouble();
			modified = MpiUtils.receiveDate();
			return this;
		}
		catch( Exception e )
		{
			logger.error("Problems receiving categories into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
	}
	

	@Override
	public String toString() 
	{
		return new StringBuilder("Category [id=").append(id)
												 .append(", variable="  ).append(variable)
												 .append(", datavalue=" ).append(datavalue)
												 .append(", definition=").append(definition)
												 .append(", modified="  ).append(modified)
												 .append("]").toString();
	}
	
	
	/**
	 * The variable appears as its id, and the columns follow exportTitle: id, datavalue,
	 * definition, variableid, modified. replace removes each occurrence of the letters null, so a
	 * missing id or date becomes an empty field.
	 */
	public String exportRecord()
	{
		String s = ";";
		String v = "";
		if ( variable != null )
			v = Long.toString(variable.getId());

		return new String( id + s +
				           datavalue + s +
				           Utils.trim(definition) + s +
				           v + s +
				           modified ).replace("null", "");    	
	}
	

	/**
	 * Header row whose column order must match exportRecord; it has five columns separated by four
	 * semicolons.
	 */
	public String exportTitle()
	{
		String s = ";";
		return new String( new StringBuilder("id").append(s)
				                                                  .append("datavalue").append(s)
				                                                  .append("definition").append(s)
				                                                  .append("variableid").append(s)
				                                                  .append("modified").toString() );    	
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


	public Variable getVariable() {
		return variable;
	}


	public void setVariable(Variable variable) {
		this.variable = variable;
	}


	public Double getDatavalue() {
		return datavalue;
	}


	public void setDatavalue(Double datavalue) {
		this.datavalue = datavalue;
	}


	public String getDefinition() {
		return definition;
	}


	public void setDefinition(String definition) {
		this.definition = definition;
	}


	public Date getModified() {
		return modified;
	}


	public void setModified(Date modified) {
		this.modified = modified;
	}

}
