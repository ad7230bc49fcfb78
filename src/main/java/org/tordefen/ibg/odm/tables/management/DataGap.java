/*
 * Maps one row of the datagaps table, made unique by data table class, site, variable and the
 * first missing timestamp, and holding an optional last missing timestamp, a short gap type code
 * and a modification time. Unlike DataDirectory it is not audited and its id has no generator, so
 * the id has to be set, normally by createId, before a new record is saved. getPersistedRecord
 * finds an existing row by the four unique-key values. exportRecord and exportTitle give a
 * semicolon-separated line and its header.
 */
package org.tordefen.ibg.odm.tables.management;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;

@Entity
@Table(name = "datagaps", catalog = "importandpublish",
		uniqueConstraints = @UniqueConstraint(
				columnNames = {"datatableclassid", "siteid", "variableid", "firstmissingtimestamp"}
		)
)    
public class DataGap implements ITable {

	private static final long serialVersionUID = -2712181600926655501L;

	// Assigned identifier: no generator is declared, so the value set through createId or setId is
	// the one stored.
	@Id @Column(name = "objectid")
    protected Long id;

    // References to the data table class, site and variable are lazy, merged along with this
    // entity and required, and together with firstmissingtimestamp they form the unique key.
    @ManyToOne( fetch = FetchType.LAZY )
    @Cascade(  { org.hibernate.annotations.CascadeType.MERGE  }  )
    @JoinColumn( name = "datatableclassid", nullable = false )
    protected DataTableClass dataTableClass;

    @ManyToOne( fetch = FetchType.LAZY )
    @Cascade(  { org.hibernate.annotations.CascadeType.MERGE  }  )
    @JoinColumn( name = "siteid", nullable = false )
    protected Site site;

    @ManyToOne( fetch = FetchType.LAZY )
    @Cascade(  { org.hibernate.annotations.CascadeType.MERGE  }  )
    @JoinColumn( name = "variableid", nullable = false )
    protected Variable variable;

    // Required start of the gap and the fourth unique-key column; getPersistedRecord matches it
    // exactly.
    @Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=false)	    
    protected Date firstmissingtimestamp;
    
    // End of the gap; it may be null.
    @Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)	    
    protected Date lastmissingtimestamp;
    
    // Gap type code of at most 10 characters; it must not be null.
    @Column(length = 10, unique = false, nullable = false)
    protected String gaptype;
    
    @Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)	    
    protected Date modified;

    public DataGap() {
    	super();
    }
    
    // Parameter order differs from field order: the timestamps and gaptype come before site and
    // variable, following the export column order, so swapping the two Date arguments still
    // compiles.
    public DataGap( Long id, DataTableClass dataTableClass, Date firstmissingtimestamp, String gaptype, Date lastmissingtimestamp,
      Site site, Variable variable, Date modified ) {
			super();
			this.id = id;
			this.dataTableClass = dataTableClass;
			this.site = site;
			this.variable = variable;
			this.firstmissingtimestamp = firstmissingtimestamp;
			this.lastmissingtimestamp = lastmissingtimestamp;
			this.gaptype = gaptype;
			this.modified = modified;	
    }

    // Copies everything except id, which stays null.
    public DataGap( DataGap o ) {
      super();
      this.copy( o );
    }

    
	@Override
	public void copy( Object o ) {
    	// Throws ClassCastException for any other type; references are shared with the source
    	// object.
    	DataGap cdr = (DataGap) o;
        this.dataTableClass = cdr.getDataTableClass();
        this.site = cdr.getSite();
        this.variable = cdr.getVariable();
        this.firstmissingtimestamp = cdr.getFirstmissingtimestamp();
        this.lastmissingtimestamp = cdr.getLastmissingtimestamp();
        this.gaptype = cdr.getGaptype();
        this.modified = cdr.getModified();
		
	}


    @Override
	@SuppressWarnings("unchecked")
	public ITable getPersistedRecord( Session session, ITable table ) {
		

    	String tableClass = table.getClass().getSimpleName();	    	
    	DataGap record = (DataGap) table;
    	// The three ids are concatenated into the query text, while the timestamp is bound as a
    	// named parameter. For example, ids 2, 15 and 4 give WHERE dataTableClass.id=2 AND
    	// site.id=15 AND variable.id=4 AND firstmissingtimestamp=:firstmissingtimestamp.
    	String hql = new StringBuilder()
    			.append( "FROM " ).append( tableClass )
    			.append( " WHERE dataTableClass.id=" ).append( record.getDataTableClass().getId() )
    			.append( " AND site.id=" ).append( record.getSite().getId() )
    			.append( " AND variable.id=" ).append( record.getVariable().getId() )
    			.append( " AND firstmissingtimestamp=:firstmissingtimestamp" )
    			.toString();
    	
        Transaction tx = null;
        List<ITable> list = null;
        // The query runs in a transaction opened here; on failure it is rolled back and the
        // exception rethrown, and an empty result returns null.
        tx = session.beginTransaction();          
        try {
	        list = (List<ITable>) session.createQuery(hql).setParameter("firstmissingtimestamp", record.getFirstmissingtimestamp()).list();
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
		
    	// Because the filter covers every unique-key column, at most one stored row can match.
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
    public String toString() {
      return new StringBuilder()
              .append( "DataGap [id=" ).append( id )
              .append( ", dataTableClass=" ).append( dataTableClass )
              .append( ", site=" ).append( site )
              .append( ", variable=" ).append( variable )
              .append( ", firstmissingtimestamp=" ).append( firstmissingtimestamp )
              .append( ", lastmissingtimestamp=" ).append( lastmissingtimestamp )
              .append( ", gaptype=" ).append( gaptype )
              .append( ", modified=" ).append( modified )
              .append( "]" )
              .toString();
    }

    @Override
	public String exportRecord() {
    	String separator = ";";
    	// Fields follow exportTitle's order; null values print as null and are then removed by
    	// replace, leaving empty fields. site.getId() is unboxed with longValue, so a site without
    	// an id throws NullPointerException here instead of exporting an empty field.
    	return new String(
    			  id
    			+ separator + dataTableClass.getId()
    			+ separator + firstmissingtimestamp    
    			+ separator + gaptype    
    			+ separator + lastmissingtimestamp    
    			+ separator + site.getId().longValue()
    			+ separator + variable.getId()
    			+ separator + modified    
    			).replace("null", "");	    	
    }

    @Override
	public String exportTitle() {
    	String separator = ";";
    	// Column names must stay aligned with exportRecord's field order.
    	return new String(
    			  new StringBuilder()
    			.append( "id" )
    			.append( separator + "datatableclassid" )
    			.append( separator + "firstmissingtimestamp" )    
    			.append( separator + "gaptype" )    
    			.append( separator + "lastmissingtimestamp" )    
    			.append( separator + "siteid" )    
    			.append( separator + "variableid" )    
    			.append( separator + "modified" )    
    			.toString()
    			);

    	}
    

	// Nothing is transferred for this table, and receiveClassData returns null.
	@Override
	public void sendClassData() throws Exception {
		
	}


	@Override
	public Object receiveClassData() throws Exception {
		return null;
	}	


	@Override
	public Long getId() {
		return id;
	}


	public void setId( Long id) {
		this.id = id;
	}


	public DataTableClass getDataTableClass() {
		return dataTableClass;
	}


	public void setDataTableClass(DataTableClass dataTableClass) {
		this.dataTableClass = dataTableClass;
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


	public Date getFirstmissingtimestamp() {
		return firstmissingtimestamp;
	}


	public void setFirstmissingtimestamp(Date firstmissingtimestamp) {
		this.firstmissingtimestamp = firstmissingtimestamp;
	}


	public Date getLastmissingtimestamp() {
		return lastmissingtimestamp;
	}


	public void setLastmissingtimestamp(Date lastmissingtimestamp) {
		this.lastmissingtimestamp = lastmissingtimestamp;
	}


	public String getGaptype() {
		return gaptype;
	}


	public void setGaptype(String gaptype) {
		this.gaptype = gaptype;
	}


	public Date getModified() {
		return modified;
	}


	public void setModified(Date modified) {
		this.modified = modified;
	}
	
}
