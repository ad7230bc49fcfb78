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
@Table(name = "datagaps", catalog = "importandpublish", uniqueConstraints = @UniqueConstraint(columnNames = { "datatableclassid", "siteid", "variableid", "firstmissingtimestamp" }))
public class DataGap implements ITable {

   private static final long serialVersionUID = -2712181600926655501L;

   @Id
   @Column(name = "objectid")
   protected Long            id;
   protected String          datatableclassname;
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
   @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
   protected Date            firstmissingtimestamp;
   @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
   protected Date            lastmissingtimestamp;
   @Column(length = 10, unique = false, nullable = false)
   protected String          gaptype;
   @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
   protected Date            modified;

   public DataGap ()
   {
   }

   public DataGap (Long id, String datatableclassname, Date firstmissingtimestamp, String gaptype,
         Date lastmissingtimestamp, Site site, Variable variable, Date modified)
   {
      super ();
      this.id = id;
      this.datatableclassname = datatableclassname;
      this.site = site;
      this.variable = variable;
      this.firstmissingtimestamp = firstmissingtimestamp;
      this.lastmissingtimestamp = lastmissingtimestamp;
      this.gaptype = gaptype;
      this.modified = modified;
   }

   public DataGap (DataGap o)
   {
      copy (o);
   }

   @Override
   public void copy (Object o)
   {
      DataGap a = (DataGap) o;
      this.datatableclassname = a.datatableclassname;
      this.site = a.getSite ();
      this.variable = a.getVariable ();
      this.firstmissingtimestamp = a.getFirstmissingtimestamp ();
      this.lastmissingtimestamp = a.getLastmissingtimestamp ();
      this.gaptype = a.getGaptype ();
      this.modified = a.getModified ();
   }

   @Override
   public ITable getPersistedRecord (Session session, ITable o)
   {
      String tabClass = o.getClass ().getSimpleName ();
      DataGap s = (DataGap) o;
      String hql = "FROM " + tabClass + " WHERE dataTableClass.id like :datatableclassname AND site.id="
            + s.getSite ().getId () + " AND variable.id=" + s.getVariable ().getId ()
            + " AND firstmissingtimestamp='" + s.getFirstmissingtimestamp () + "'";
      List<ITable> list = null;
      Transaction tx = session.beginTransaction ();
      try
      {
         list = session.createQuery (hql).setParameter ("datatableclassname", s.datatableclassname).list ();
         tx.commit ();
         if (list == null || list.size () == 0)
            return null;
      }
      catch (Exception e)
      {
         tx.rollback ();
      }
      finally
      {
         if (tx.isActive ())
            tx.commit ();
      }
      return list.get (0);
   }

   @Override
   public Long createId (Session session)
   {
      if (this.getId () == null || this.getId () == 0)
         this.setId (new ODMTableSequencer ().getNextId (session));
      return this.getId ();
   }

   @Override
   public String toString ()
   {
      return "DataGap [id=" + id + ", datatableclassname=" + datatableclassname + ", site=" + site + ", variable="
            + variable + ", firstmissingtimestamp=" + firstmissingtimestamp + ", lastmissingtimestamp="
            + lastmissingtimestamp + ", gaptype=" + gaptype + ", modified=" + modified + "]";
   }

   @Override
   public String exportRecord ()
   {
      String s = ";";
      return new String (id + s + datatableclassname + s + firstmissingtimestamp + s + gaptype + s
            + lastmissingtimestamp + s + site.getId ().longValue () + s + variable.getId () + s + modified)
            .replace ("null", "");
   }

   @Override
   public String exportTitle ()
   {
      String s = ";";
      return new String ("id" + s + "datatableclassid" + s + "firstmissingtimestamp" + s + "gaptype" + s
            + "lastmissingtimestamp" + s + "siteid" + s + "variableid" + s + "modified");
   }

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
   public Long getId ()
   {
      return id;
   }

   public void setId (Long id)
   {
      this.id = id;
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

   public Date getFirstmissingtimestamp ()
   {
      return firstmissingtimestamp;
   }

   public void setFirstmissingtimestamp (Date firstmissingtimestamp)
   {
      this.firstmissingtimestamp = firstmissingtimestamp;
   }

   public Date getLastmissingtimestamp ()
   {
      return lastmissingtimestamp;
   }

   public void setLastmissingtimestamp (Date lastmissingtimestamp)
   {
      this.lastmissingtimestamp = lastmissingtimestamp;
   }

   public String getGaptype ()
   {
      return gaptype;
   }

   public void setGaptype (String gaptype)
   {
      this.gaptype = gaptype;
   }

   public Date getModified ()
   {
      return modified;
   }

   public void setModified (Date modified)
   {
      this.modified = modified;
   }

   public String getDatatableclassname ()
   {
      return datatableclassname;
   }

   public void setDatatableclassname (String datatableclassname)
   {
      this.datatableclassname = datatableclassname;
   }
}
