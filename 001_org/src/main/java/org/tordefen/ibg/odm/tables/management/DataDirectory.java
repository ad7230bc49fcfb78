package org.tordefen.ibg.odm.tables.management;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.envers.Audited;

@Entity
@Table(name = "datadirectory", catalog = "importandpublish", 
    	uniqueConstraints = @UniqueConstraint(
    			columnNames = {"datatableclassid", "siteid", "variableid", "processingstatusid", "sensorinstanceid"}
    	    )
)    
@Audited
@Inheritance(
		strategy = InheritanceType.TABLE_PER_CLASS
)
public class DataDirectory implements ITable { 

		private static final long serialVersionUID = 9191330682516335334L;

		@Id @Column(name = "objectid")
		@GeneratedValue(strategy=GenerationType.AUTO)
	    protected Long id;		
		
	    protected Long numberofdata;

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

	    @ManyToOne( fetch = FetchType.LAZY )
	    @Cascade(  { org.hibernate.annotations.CascadeType.MERGE  }  )
	    @JoinColumn( name = "processingstatusid", nullable = false )
	    protected ProcessingStatus processingStatus;
	    
	    @Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)	    
	    protected Date minTimestamp;

		@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)	    
	    protected Date maxTimestamp;
			    
	    protected Boolean sampledata;
	    
	    @ManyToOne( fetch = FetchType.LAZY )
	    @Cascade(  { org.hibernate.annotations.CascadeType.MERGE  }  )
	    @JoinColumn( name = "sensorinstanceid", nullable = false )
	    protected SensorInstance sensorInstance = null;

	    @ManyToOne( fetch = FetchType.LAZY )
	    @Cascade(  { org.hibernate.annotations.CascadeType.MERGE  }  )
	    @JoinColumn( name = "sensorcomponentid", nullable = true )
	    protected SensorComponent sensorComponent;


	    
	    @Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)
	    protected Date modified;
	    
			
		public DataDirectory() {
			super();		
			this.sampledata=false;
			this.sensorInstance = null;
		}		
				
		public DataDirectory( DataDirectory o ) {
			super();
			this.sampledata=false;
			this.copy(o);
		}

		public DataDirectory(Long id, Long numberofdata, DataTableClass dataTableClass, Site site, Variable variable, 
				ProcessingStatus processingStatus, Date minTimestamp, Date maxTimestamp, SensorInstance sensorInstance, 
				Boolean sampledata, Date modified) {
			super();
			this.id = id;
			this.numberofdata = numberofdata;
			this.dataTableClass = dataTableClass;
			this.site = site;
			this.variable = variable;
			this.processingStatus = processingStatus;
			this.minTimestamp = minTimestamp;
			this.maxTimestamp = maxTimestamp;
			this.sensorInstance = sensorInstance;
			this.sampledata = sampledata;
			this.modified = modified;
		}

		@Override
	    public void copy( Object o ) {
	    	DataDirectory cdr = (DataDirectory) o;
	        this.numberofdata = cdr.getNumberofdata();
	        this.dataTableClass = cdr.getDataTableClass();
	        this.site = cdr.getSite();
	        this.variable = cdr.getVariable();
	        this.processingStatus = cdr.getProcessingStatus();
	        this.minTimestamp = cdr.getMinTimestamp();
	        this.maxTimestamp = cdr.getMaxTimestamp();
	        this.sensorInstance = cdr.getSensorInstance();
	        this.sensorComponent = cdr.getSensorComponent();
	        this.sampledata = cdr.getSampledata();
	        this.modified = cdr.getModified();
		}
		
	    @Override
		@SuppressWarnings("unchecked")
		public ITable getPersistedRecord( Session session, ITable table ) {
			

	    	String tableClass = table.getClass().getSimpleName();	    	
	    	DataDirectory record = (DataDirectory) table;
	    	String hql = new StringBuilder()
	    			.append( "FROM " ).append( tableClass )
	    			.append( " WHERE dataTableClass.id=" ).append( record.getDataTableClass().getId() )
	    			.append( " AND site.id=" ).append( record.getSite().getId() )
	    			.append( " AND variable.id=" ).append( record.getVariable().getId() )
	    			.append( " AND processingStatus.id=" ).append( record.getProcessingStatus().getId() )
	    			.toString();
	    	
	        Transaction tx = null;
	        List<ITable> list = null;
	        tx = session.beginTransaction();          
	        try {
		        list = (List<ITable>) session.createQuery(hql).list();
	            tx.commit();
	            if ( list==null || list.size()==0 )
	            	return null;
	        } catch (Exception ex) {
	        	tx.rollback();
	        } finally {
	        	if ( tx.isActive() )
	        		tx.commit();
	        }			
			
	    	return list.get(0);
		}		
	    
	    
	    @Override
		public Long createId( Session session ) {
			if ( ( this.getId()==null ) || ( this.getId()==0L ) ) {
				this.setId( new ODMTableSequencer().getNextId( session ) );
			}
	    	return this.getId();
		}	    
	    
	    
		@Override
		public void sendClassData() throws Exception {
			
		}

		@Override
		public Object receiveClassData() throws Exception {
			return null;
		}
		
	    @Override
	    public String toString() {
	    	return new StringBuilder()
	                .append( "DataDirectory [id=" ).append( id )
	                .append( ", numberofdata=" ).append( numberofdata )
	                .append( ", dataTableClass=" ).append( dataTableClass )
	                .append( ", site=" ).append( site )
	                .append( ", variable=" ).append( variable )
	                .append( ", processingStatus=" ).append( processingStatus )
	                .append( ", minTimestamp=" ).append( minTimestamp )
	                .append( ", maxTimestamp=" ).append( maxTimestamp )
	                .append( ", sensorInstance=" ).append( sensorInstance )
	                .append( ", sampledata=" ).append( sampledata )
	                .append( ", modified=" ).append( modified )
	                .append( "]" )
	                .toString();
	    }

	    @Override
		public String exportRecord() {
	    	String separator = ";";
	    	return new String(
	    			  id
	    			+ separator + dataTableClass.getId()
	    			+ separator + maxTimestamp    
	    			+ separator + minTimestamp    
	    			+ separator + numberofdata    
	    			+ separator + processingStatus.getId()
	    			+ separator + sampledata    
	    			+ separator + sensorInstance
	    			+ separator + site.getId()
	    			+ separator + variable.getId()
	    			+ separator + modified    
	    			).replace("null", "");	    	
	    }

	    @Override
		public String exportTitle() {
	    	String separator = ";";
	    	return new String(
	    			  new StringBuilder()
	    			.append( "id" )
	    			.append( separator + "datatableclassid" )
	    			.append( separator + "maxtimestamp" )    
	    			.append( separator + "mintimestamp" )    
	    			.append( separator + "numberofdata" )    
	    			.append( separator + "processingstatusid" )
	    			.append( separator + "sampledata" )    
	    			.append( separator + "sensorInstanceid"    )
	    			.append( separator + "siteid" )
	    			.append( separator + "sourceid" )
	    			.append( separator + "variableid" )
	    			.append( separator + "modified" )    
	    			.toString()
	    			);

	    	}	    


		@Override
		public Long getId() {
			return id;
		}


		public void setId( Long id ) {
			this.id = id;
		}


		public Long getNumberofdata() {
			return numberofdata;
		}


		public void setNumberofdata(Long numberofdata) {
			this.numberofdata = numberofdata;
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


		public ProcessingStatus getProcessingStatus() {
			return processingStatus;
		}


		public void setProcessingStatus(ProcessingStatus processingStatus) {
			this.processingStatus = processingStatus;
		}


		public Date getMinTimestamp() {
			return minTimestamp;
		}


		public void setMinTimestamp(Date minTimestamp) {
			this.minTimestamp = minTimestamp;
		}


		public Date getMaxTimestamp() {
			return maxTimestamp;
		}


		public void setMaxTimestamp(Date maxTimestamp) {
			this.maxTimestamp = maxTimestamp;
		}


		public SensorInstance getSensorInstance() {
			return sensorInstance;
		}

	
		public void setSensorInstance(SensorInstance sensorInstance) {
			this.sensorInstance = sensorInstance;
		}

		public SensorComponent getSensorComponent() {
			return sensorComponent;
		}

		public void setSensorComponent(SensorComponent sensorComponent) {
			this.sensorComponent = sensorComponent;
		}


		public Boolean getSampledata() {
			return sampledata;
		}


		public void setSampledata(Boolean sampledata) {
			this.sampledata = sampledata;
		}


		public Date getModified() {
			return modified;
		}


		public void setModified(Date modified) {
			this.modified = modified;
		}
	    
}
