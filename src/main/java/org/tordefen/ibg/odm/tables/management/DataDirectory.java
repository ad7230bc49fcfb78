/*
 * Maps one row of the audited datadirectory table, which records, for a combination of data table
 * class, site, variable, processing status and sensor instance, how many observations exist and
 * their earliest and latest timestamps. Records are built through the constructors or copy and
 * given an id by createId. getPersistedRecord looks up the stored row with the same key references
 * inside its own transaction on the caller's session. exportRecord and exportTitle produce a
 * semicolon-separated line and its header, with the same column order. The class-data send and
 * receive hooks are empty for this table.
 */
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

/**
 * 
 * The DataDirectory gives an overview about all data series available in a given database and their minimum and maximum timestamp.
 * 
 */
@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "datadirectory", catalog = "importandpublish",
      uniqueConstraints = @UniqueConstraint(
            columnNames = {"datatableclassid", "siteid", "variableid", "processingstatusid", "sensorinstanceid"}
      )
)
public class DataDirectory implements ITable {
   private static final long serialVersionUID = 9191330682516335334L;
   // Primary key in column objectid; createId assigns it from ODMTableSequencer when it is null or
   // 0, and copy never touches it.
   @Id
   @Column(name = "objectid")
   @GeneratedValue(strategy = GenerationType.AUTO)
   protected Long            id;
   protected Long            numberofdata;                               // The number of observations
   // included in this Series.
   @ManyToOne( fetch = FetchType.LAZY )
   @Cascade(  { org.hibernate.annotations.CascadeType.MERGE  }  )
   @JoinColumn( name = "datatableclassid", nullable = false )
   protected DataTableClass dataTableClass;
   // Site, variable, processing status and sensor instance, together with the data table class,
   // form the unique key of a row; each is a lazily loaded, non-null reference whose state is
   // merged along with this entity.
   @ManyToOne(fetch = FetchType.LAZY)
   @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
   @JoinColumn(name = "siteid", nullable = false)
   protected Site            site;
   // siteid
   @ManyToOne(fetch = FetchType.LAZY)
   @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
   @JoinColumn(name = "variableid", nullable = false)
   protected Variable        variable;
   // variableid
   @ManyToOne(fetch = FetchType.LAZY)
   @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
   @JoinColumn(name = "processingstatusid", nullable = false)
   protected ProcessingStatus processingStatus;
   // Both bounds may be null, and exportRecord then leaves their fields empty.
   @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
   protected Date            minTimestamp;                               // timestamp
                                                                          // of
   // earliest
   // dataset of
   // the
   // corresponding
   // data table
   @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
   protected Date            maxTimestamp;                               // timestamp
                                                                          // of
   // latest
   // dataset of
   // the
   // corresponding
   // data table
   @ManyToOne(fetch = FetchType.LAZY)
   @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
   @JoinColumn(name = "sensorinstanceid", nullable = false)
   protected SensorInstance  sensorInstance                     = null;
   // Optional component reference; unlike the other references it is not part of the unique key,
   // and getPersistedRecord ignores it.
   @ManyToOne(fetch = FetchType.LAZY)
   @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
   @JoinColumn(name = "sensorcomponentid", nullable = true)
   protected SensorComponent sensorComponent;
   // Defaults to false only for records made with the no-argument constructor; the other
   // constructors and copy overwrite it, possibly with null.
   protected Boolean         sampledata                         = false;
   @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
   protected Date            modified;

   public DataDirectory ()
   {
   }

   // Takes every field except id from o, so the new object has no id until createId or setId runs.
   public DataDirectory (DataDirectory o)
   {
      copy (o);
   }

   // Same as the full constructor with sensorComponent set to null.
   public DataDirectory(Long id, Long numberofdata, DataTableClass dataTableClass, Site site, Variable variable,
         ProcessingStatus processingStatus, Date minTimestamp, Date maxTimestamp, SensorInstance sensorInstance,
         Boolean sampledata, Date modified) {
      this (id, numberofdata, dataTableClass, site, variable, processingStatus, minTimestamp, maxTimestamp, null,
            sensorInstance, sampledata, modified);
   }

   public DataDirectory (Long id, Long numberofdata, DataTableClass dataTableClass, Site site, Variable variable,
         ProcessingStatus processingStatus, Date minTimestamp, Date maxTimestamp, SensorComponent sensorComponent,
         SensorInstance sensorInstance, Boolean sampledata, Date modified)
   {
      super ();
      this.id = id;
      this.numberofdata = numberofdata;
      this.dataTableClass = dataTableClass;
      this.site = site;
      this.variable = variable;
      this.processingStatus = processingStatus;
      this.minTimestamp = minTimestamp;
      this.maxTimestamp = maxTimestamp;
      this.sensorComponent = sensorComponent;
      this.sensorInstance = sensorInstance;
      this.sampledata = sampledata;
      this.modified = modified;
   }

   @Override
   public void copy (Object o)
   {
      // Throws ClassCastException when o is not a DataDirectory; references are assigned, not
      // cloned, so both objects point at the same Site, Variable and other entities.
      DataDirectory a = (DataDirectory) o;
      this.numberofdata = a.getNumberofdata ();
      this.dataTableClass = a.dataTableClass;
      this.site = a.getSite ();
      this.variable = a.getVariable ();
      this.processingStatus = a.getProcessingStatus ();
      this.minTimestamp = a.getMinTimestamp ();
      this.maxTimestamp = a.getMaxTimestamp ();
      this.sensorComponent = a.sensorComponent;
      this.sensorInstance = a.getSensorInstance ();
      this.sampledata = a.getSampledata ();
      this.modified = a.getModified ();
   }

   @Override
   public ITable getPersistedRecord (Session session, ITable o)
   {
      // The entity name is taken from the runtime class of o, not of this, so the lookup follows
      // o's actual type.
      String tabClass = o.getClass ().getSimpleName ();
      DataDirectory s = (DataDirectory) o;
      // The reference ids are written directly into the query text, so all four references must be
      // non-null or a NullPointerException is thrown before any transaction begins. For example,
      // ids 3, 12, 7 and 1 give WHERE dataTableClass.id=3 AND site.id=12 AND variable.id=7 AND
      // processingStatus.id=1.
      String hql = "FROM " + tabClass + " WHERE dataTableClass.id=" + s.getDataTableClass ().getId () + " AND site.id="
            + s.getSite ().getId () + " AND variable.id=" + s.getVariable ().getId () + " AND processingStatus.id="
            + s.getProcessingStatus ().getId ();
      // Without a sensor instance the query does not filter on it, so rows for any sensor instance
      // with the same other keys match.
      if (s.getSensorInstance () != null)
         hql += " AND sensorInstance.id=" + s.getSensorInstance ().getId ();
      List<ITable> list = null;
      // The lookup opens and ends its own transaction on the given session.
      Transaction tx = session.beginTransaction ();
      try
      {
         list = session.createQuery (hql).list ();
         tx.commit ();
         // An empty result returns null after the commit.
         if (list == null || list.size () == 0)
            return null;
      }
      catch (Exception e)
      {
         // On failure the transaction is rolled back and the original exception propagates to the
         // caller.
         tx.rollback ();
         throw e;
      }
      finally
      {
         if (tx.isActive ())
            tx.commit ();
      }
      // With several matches the first row of the unordered result is returned.
      return list.get (0);
   }

   @Override
   public Long createId (Session session)
   {
      // An id of null or 0 counts as unassigned; any other value, including a negative one, is
      // kept, and the id is returned in either case.
      if (this.getId () == null || this.getId () == 0)
         this.setId (new ODMTableSequencer ().getNextId (session));
      return this.getId ();
   }

   // No class data is transferred for this table, and receiveClassData returns null to match.
   @Override
   public void sendClassData () throws Exception
   {
   }

   @Override
   public Object receiveClassData () throws Exception
   {
      return null;
   }

   @Override
   public String toString ()
   {
      return "DataDirectory [id=" + id + ", numberofdata=" + numberofdata + ", dataTableClass="
            + dataTableClass + ", site=" + site + ", variable=" + variable + ", processingStatus="
            + processingStatus + ", minTimestamp=" + minTimestamp + ", maxTimestamp=" + maxTimestamp
            + ", sensorInstance=" + sensorInstance + ", sensorComponent=" + sensorComponent + ", sampledata="
            + sampledata + ", modified=" + modified + "]";
   }

   @Override
   public String exportRecord ()
   {
      String s = ";";
      // si and sc stay null when the sensor instance or component is missing, because the
      // NullPointerException from the getId call is caught and ignored.
      Long si = null, sc = null;
      try
      {
         si = sensorInstance.getId ();
      }
      catch (Exception e)
      {
      }
      ;
      try
      {
         sc = sensorComponent.getId ();
      }
      catch (Exception e)
      {
      }
      ;
      // Fields follow exportTitle's column order, and replace turns every printed null into an
      // empty field. For example, id 5, sampledata false, no sensor component and sensor instance
      // 8 give a line that starts with 5; and contains false;;8. dataTableClass, processingStatus,
      // site and variable are dereferenced directly, so they must be set.
      return new String (id + s + dataTableClass.getId () + s + maxTimestamp + s + minTimestamp + s + numberofdata + s
            + processingStatus.getId () + s + sampledata + s + sc + s + si + s + site.getId () + s + variable.getId ()
            + s + modified).replace ("null", "");
   }

   @Override
   public String exportTitle ()
   {
      String s = ";";
      // The header matches exportRecord field by field, so a column added to one has to be added
      // to the other at the same position.
      return new String ("id" + s + "datatableclassid" + s + "maxtimestamp" + s + "mintimestamp" + s + "numberofdata"
            + s + "processingstatusid" + s + "sampledata" + s + "sensorComponentId" + s + "sensorInstanceid" + s
            + "siteid" + s + "variableid" + s + "modified");
   }

   @Override
   public Long getId ()
   {
      return id;
   }

   public void setId (Long id)
   {
      this.id = id;
   }

   public Long getNumberofdata ()
   {
      return numberofdata;
   }

   public void setNumberofdata (Long numberofdata)
   {
      this.numberofdata = numberofdata;
   }

   public Site getSite ()
   {
      return site;
   }

   public void setSite (Site site)
   {
      this.site = site;
   }

   public Variable getVariable ()
   {
      return variable;
   }

   public void setVariable (Variable variable)
   {
      this.variable = variable;
   }

   public ProcessingStatus getProcessingStatus ()
   {
      return processingStatus;
   }

   public void setProcessingStatus (ProcessingStatus processingStatus)
   {
      this.processingStatus = processingStatus;
   }

   public Date getMinTimestamp ()
   {
      return minTimestamp;
   }

   public void setMinTimestamp (Date minTimestamp)
   {
      this.minTimestamp = minTimestamp;
   }

   public Date getMaxTimestamp ()
   {
      return maxTimestamp;
   }

   public void setMaxTimestamp (Date maxTimestamp)
   {
      this.maxTimestamp = maxTimestamp;
   }

   public SensorInstance getSensorInstance ()
   {
      return sensorInstance;
   }

   public void setSensorInstance (SensorInstance sensorInstance)
   {
      this.sensorInstance = sensorInstance;
   }

   public Boolean getSampledata ()
   {
      return sampledata;
   }

   public void setSampledata (Boolean sampledata)
   {
      this.sampledata = sampledata;
   }

   public Date getModified ()
   {
      return modified;
   }

   public void setModified (Date modified)
   {
      this.modified = modified;
   }

   public DataTableClass getDataTableClass() {
      return dataTableClass;
   }

   public void setDataTableClass(DataTableClass dataTableClass) {
      this.dataTableClass = dataTableClass;
   }

   /**
    * @return the code of the data table class (the name of the data table class)
    */
   public String getDatatableclassname ()
   {
      // Throws NullPointerException when no data table class is set.
      return dataTableClass.getCode ();
   }

   public SensorComponent getSensorComponent ()
   {
      return sensorComponent;
   }

   public void setSensorComponent (SensorComponent sensorComponent)
   {
      this.sensorComponent = sensorComponent;
   }
}
