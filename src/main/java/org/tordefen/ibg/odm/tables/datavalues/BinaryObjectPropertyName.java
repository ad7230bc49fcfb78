/*
 * Maps the table of binary object property names as an audited Hibernate entity, each with a
 * unique code, a definition text and a modification time. getPersistedRecord finds an existing row
 * by code, and createId draws ids from the shared sequencer. exportTitle and exportRecord give a
 * matching semicolon-separated header and row. sendClassData and receiveClassData move the four
 * fields between MPI nodes in one fixed order; BinaryObjectProperty also calls them when it
 * transfers its own data.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

/**
 * 
 * Enumeration of binary object properties names. It describes all known 
 * types of those properties.
 * 
 */
@Audited
@Entity
@Table(name = "binaryobjectpropertynames", catalog = "observationreferences")
public class BinaryObjectPropertyName implements ITable 
{
	private static final long serialVersionUID = 1128927130284091115L;

	@Id
	@Column(name = "objectid")
	protected Long id;
	
	/**
	 * Unique and required, which is why getPersistedRecord can look records up by code alone.
	 */
	@Column(name="code", length=250, unique=true, nullable=false)
	protected String code;
	
	@Column(columnDefinition = "text")
	protected String definition;
	
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public BinaryObjectPropertyName(Long id, String code, String definition, Date modified) 
	{
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	public BinaryObjectPropertyName() 
	{
	}

	public BinaryObjectPropertyName(BinaryObjectPropertyName o) 
	{
		copy(o);
	}

	/**
	 * Copies code, definition and modified but not id, so a copy starts with a null id. Any
	 * argument of another type makes the cast throw ClassCastException.
	 */
	public void copy(Object o) 
	{
		BinaryObjectPropertyName source = (BinaryObjectPropertyName) o;
		
		this.code       = source.getCode();
		this.definition = source.getDefinition();
		this.modified   = source.getModified();
	}

	
	/**
	 * Finds the stored row whose code equals the code of o, passing the code as a named parameter,
	 * inside its own transaction. It returns null when nothing matches and rolls back and rethrows
	 * on failure. Otherwise it returns the first match; the unique code allows at most one.
	 */
	public ITable getPersistedRecord(Session session, ITable o) 
	{	
		String tableClass = o.getClass().getSimpleName();
		BinaryObjectPropertyName s = (BinaryObjectPropertyName)o;
		String hql = new StringBuilder("FROM ").append(tableClass)
				   .append(" WHERE code=:code")
				   .toString();
		
		List<ITable> list = null;

		Transaction tx = session.beginTransaction();

		try 
		{
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();

			if (list==null || list.size()==0)
				return null;
		}
		catch (Exception e) 
		{
			tx.rollback();
			throw e;
		}
		finally 
		{
			// Runs only if the transaction is still open. The commit or rollback above has already
			// closed it on the normal and failing paths.
			if (tx.isActive())
				tx.commit();
		}
		return list.get(0);
	}

	
	/**
	 * Draws the next sequence value only when id is null or 0; any other id is returned as it is.
	 */
	public Long createId(Session session) 
	{
		if (this.getId()==null || this.getId()==0)
			this.setId( new ODMTableSequencer().getNextId(session) );

		return this.getId();    	
	}

	
	@Override
	public String toString() 
	{
		return new StringBuilder("BinaryObjectPropertyName [id=").append(id)
														 .append(", code="        ).append(code)
														 .append(", definition="  ).append(definition)
														 .append(", modified="    ).append(modified)
														 .append("]").toString();
	}

	
	/**
	 * Columns follow exportTitle: id, code, definition, modified. A field that is exactly "null",
	 * such as a missing id or date, becomes empty, while "null" inside longer text is kept.
	 */
	public String exportRecord()
	{
		String s = ";";
		return new String( id + s +
				           Utils.trim(code) + s +
		                   Utils.trim(definition) + s +
				           modified ).replaceAll("(?<![^;])null(?![^;])", "");    	
	}
	
	
	public String exportTitle()
	{
		String s = ";";
		return new String( new StringBuilder("id").append(s)
					.append("code"      ).append(s)
					.append("definition").append(s)
					.append("modified").toString() );    	
	}
	
	
	/**
	 * Only node 0 sends; other nodes return without touching MPI. The id, code, definition and
	 * modified date go out in that order. A failure is logged with the node number and then
	 * rethrown to the caller.
	 */
	public void sendClassData() throws Exception
	{
		Logger logger = Logger.getRootLogger();
		
		if (MpiUtils.getNode() > 0)
			return;

		try
		{
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			
			logger.debug("Qualifiers sent to slave nodes.");
		}
		catch( Exception e )
		{
			logger.error("Problems sending qualifiers from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}
	
	
	/**
	 * Must read the four values in the same order sendClassData writes them. This overwrites every
	 * field of this object, returns this, and logs then rethrows any receive failure.
	 */
	public Object receiveClassData() throws Exception
	{
		Logger logger = Logger.getRootLogger();
		try
		{
			//receiving
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
			return this;
		}
		catch( Exception e )
		{
			logger.error("Problems receiving qualifiers into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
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

	public String getCode() 
	{
		return (this.code);
	}

	public void setCode(String code) 
	{
		this.code = code;
	}
	
	public String getDefinition() 
	{
		return (this.definition);
	}

	public void setDefinition(String definition) 
	{
		this.definition = definition;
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
