/*
 * Maps one row of the audited datatableclasses table: a class named by a unique code of up to 250
 * characters, with a free-text definition and a modification time. getPersistedRecord finds a
 * stored row by code, and createId gives new records an id from ODMTableSequencer. sendClassData
 * and receiveClassData move the four fields between processes through MpiUtils. Node 0 sends id,
 * code, definition and modified in that order, and the receiving side reads them back in the same
 * order into this object. DataDirectory and DataGap reference rows of this table as part of their
 * unique keys.
 */
package org.tordefen.ibg.odm.tables.management;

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

@Entity
@Audited
@Table(name = "datatableclasses", catalog = "observationreferences")
public class DataTableClass implements ITable {

	private static final long serialVersionUID = -4172088554602310133L;

	/**
	 * Assigned identifier with no generator; it is set through createId, setId or
	 * receiveClassData.
	 */
	@Id @Column(name = "objectid")
	protected Long id;
	
    /**
     * Unique, required code; getPersistedRecord uses it as the lookup key, and
     * DataDirectory.getDatatableclassname returns it.
     */
    @Column(name = "code", length = 250, unique = true, nullable = false)
    protected String code;
    
    @Column(columnDefinition="text")
    protected String definition;
    
    @Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)	    
    protected Date modified;    
	
  public DataTableClass() {
		super();
	}

  public DataTableClass( Long id, String code, String definition, Date modified ) {
    super();
    this.id = id;
    this.code = code;
    this.definition = definition;
    this.modified = modified;
  }

  /**
   * Copies code, definition and modified but not id.
   */
  public DataTableClass( DataTableClass o ) {
    super();
    this.copy( o );
  }

	@Override
	public void copy( Object o ) {
    	DataTableClass cdr = (DataTableClass) o;
        this.code = cdr.getCode();
        this.definition = cdr.getDefinition();
        this.modified = cdr.getModified();
		
	}


  @Override
	@SuppressWarnings("unchecked")
	public ITable getPersistedRecord( Session session, ITable table ) {
		

  	String tableClass = table.getClass().getSimpleName();	    	
  	DataTableClass record = (DataTableClass) table;
    	// the code is bound as a parameter, not concatenated into the query
    	String hql = new StringBuilder()
    			.append( "FROM " ).append( tableClass )
    			.append( " WHERE code=:code" )
    			.toString();
    	
      Transaction tx = null;
      List<ITable> list = null;
      tx = session.beginTransaction();          
      try {
	        // Code is the only unique column, so at most one row can match; an empty result
	        // returns null, and a failure rolls back and rethrows.
	        list = (List<ITable>) session.createQuery(hql).setParameter( "code", record.getCode() ).list();
          tx.commit();
          if ( list==null || list.size()==0 )
          	return null;
      } catch (Exception ex) {
       	   tx.rollback();
       	   throw ex;
      } finally {
       	   if ( tx.isActive() )
       	 	tx.commit();
      }			
		
    	return list.get(0);
	}
	
    
  @Override
	public Long createId( Session session ) {
		// Null or 0 means unassigned; any other id is kept.
		if ( ( this.getId()==null ) || ( this.getId()==0L ) ) {
			this.setId( new ODMTableSequencer().getNextId( session ) );
		}
    	return this.getId();
	}	    


  @Override
	public void sendClassData() throws Exception {
	  
		Logger logger = Logger.getRootLogger();
		// Only node 0 sends; any node numbered above 0 returns without transferring anything.
		if ( MpiUtils.getNode() > 0 )
			return;
		
		try {

			// The send order id, code, definition, modified must match the read order in
			// receiveClassData, since the values are matched only by position.
			MpiUtils.sendLong( this.id );
			MpiUtils.sendString( this.code );
			MpiUtils.sendString( this.definition );
			MpiUtils.sendDate( this.modified );
			
			logger.debug( "Data table class names sent to slave nodes." );
			
		} catch ( Exception e ) {
			logger.error( new StringBuilder()
					.append( "Problems sending data table class names from node " )
					.append( MpiUtils.getNode() )
					.append( " to slave nodes" )
					.toString()
			);
			// Rethrown after logging so the caller sees the failure.
			throw e;
		}
		
	}


  @Override
	public Object receiveClassData() throws Exception {
	  
		Logger logger = Logger.getRootLogger();
		
		try {

			// Overwrites all four fields of this object, including id, and returns this rather
			// than a new instance.
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
			
			return this;
			
		} catch ( Exception e ) {
			logger.error( new StringBuilder()
					.append( "Problems receiving data table class names data into node " )
					.append( MpiUtils.getNode() )
					.append( "\n" )
					.append( e )
					.toString()
			);
			throw e;
		}
		
	}	


  @Override
  public String toString() {
    return new StringBuilder()
          .append( "DataTableClass [id=" ).append( id )
          .append( ", code=" ).append( code )
          .append( ", definition=" ).append( definition )
          .append( ", modified=" ).append( modified )
          .append( "]" )
          .toString();
  }

  @Override
	public String exportRecord() {
    	String separator = ";";
    	// Code and definition pass through Utils.trim, and any field printed as null is emptied by
    	// replace.
    	return new String(
    			id
    			+ separator + Utils.trim(code)
    			+ separator + Utils.trim(definition)
    			+ separator + modified   
    			).replace("null", "");
    }
    
  @Override
	public String exportTitle() {
    	String separator = ";";
    	return new String(
    			  new StringBuilder()
    			.append( "id" )
    			.append( separator + "code" )
    			.append( separator + "definition" )
    			.append( separator + "modified" )
    			.toString()
    			);

    	}    

	
    
	@Override
	public Long getId() {
		return id;
	}


	public void setId( Long id) {
		this.id = id;
	}


	public String getCode() {
		return code;
	}


	public void setCode( String code ) {
		this.code = code;
	}


	public String getDefinition() {
		return definition;
	}


	public void setDefinition( String definition ) {
		this.definition = definition;
	}
	
  public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
	
}
