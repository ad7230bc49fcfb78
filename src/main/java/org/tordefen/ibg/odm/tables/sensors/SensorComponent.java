/*
 * Maps one audited row of the sensorcomponents table, which ties a sensor to a sensor type,
 * method, function and optional filter under a code, and moves that row between storage, cluster
 * nodes and text export. getPersistedRecord finds a stored row by the same four columns as the
 * table's unique constraint, so a caller can detect a duplicate before saving. createId draws a
 * key from the shared table sequencer only when none is set. sendClassData and receiveClassData
 * are a matched pair over MpiUtils: node 0 writes the five linked records and then the scalar
 * fields, and a receiving node must read them back in exactly that order. exportRecord and
 * exportTitle produce matching semicolon-separated columns.
 */
package org.tordefen.ibg.odm.tables.sensors;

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

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.datavalues.Method;
import org.tordefen.ibg.odm.tables.importing.Filter;
import org.tordefen.ibg.odm.tables.importing.Function;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

/**
 * Component that integrates a complex sensor switch and all the elements needed to generate a sensor instance
 * @see Sensor
 * @see SensorType
 * @see Method
 * @see org.tordefen.ibg.odm.tables.importing.Function
 * @see org.tordefen.ibg.odm.tables.importing.Filter
 */
@Audited
@Entity
@Table(name = "sensorcomponents", catalog = "importandpublish", uniqueConstraints = @UniqueConstraint(columnNames = {
      "sensorid", "sensortypeid", "methodid", "code" }) )
public class SensorComponent implements ITable {

   private static final long serialVersionUID = 3327583561109775373L;

   // Primary key. It stays null until a constructor, setId, createId or receiveClassData sets it,
   // and copy never touches it.
   @Id
   @Column(name = "objectid")
   protected Long id;

   // All links are fetched lazily. Sensor, sensorType and method, together with code, make up the
   // unique key that getPersistedRecord searches by.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "sensorid", nullable = false)
   protected Sensor sensor;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "sensortypeid", nullable = false)
   protected SensorType sensorType;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name="methodid", nullable=false)
   protected Method method;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "functionid", nullable = false)
   protected Function function;

   // The only link allowed to be null. A null filter is still sent as an empty Filter and is
   // exported as an empty column.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "filterid", nullable = true)
   protected Filter filter;

   // Not unique on its own, only in combination with the sensor, sensor type and method ids.
   @Column(name = "code", length = 250, unique = false, nullable = false)
   protected String code;

   @Column(columnDefinition = "text")
   protected String definition;

   // Stored with its time zone. It may be null, which exports as an empty field.
   @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
   protected Date modified;


   // Needed by JPA. It leaves every field null.
   public SensorComponent() {

   }

   public SensorComponent(Long id, String code, String definition,
         Filter filter, Function function, Method method, Sensor sensor,
         SensorType sensorType, Date modified) {
      super();
      this.id = id;
      this.filter = filter;
      this.sensor = sensor;
      this.sensorType = sensorType;
      this.method = method;
      this.function = function;
      this.code = code;
      this.definition = definition;
      this.modified = modified;
   }

   // Goes through copy, so the new object has a null id and gets a fresh key from createId. The
   // linked objects are shared with o, not duplicated.
   public SensorComponent(SensorComponent o) {
      copy(o);
   }

   @Override
   public void copy(final Object o) {

      // Throws ClassCastException unless o is a SensorComponent. The id is deliberately not
      // copied.
      SensorComponent source = (SensorComponent) o;

      this.code = source.getCode();
      this.definition = source.getDefinition();
      this.filter = source.getFilter();
      this.sensor = source.getSensor();
      this.sensorType = source.getSensorType();
      this.method = source.getMethod();
      this.function = source.getFunction();
      this.modified = source.getModified();
   }

   // Returns the first stored row whose sensor, sensor type and method ids and code equal those of
   // o, or null when none match. o's sensor, sensorType and method must be non-null, otherwise
   // building the query throws before any transaction starts.
   @SuppressWarnings("unchecked")
   @Override
   public ITable getPersistedRecord(Session session, final ITable o) {

      String tableClass = o.getClass().getSimpleName();
      SensorComponent sc = (SensorComponent) o;
      // Only the code is bound as a parameter. The three ids are Long values appended as text.
      String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE sensor.id=").append(sc.getSensor().getId())
      .append(" AND sensorType.id=").append(sc.getSensorType().getId()).append(" AND method.id=").append(sc.getMethod().getId())
      .append(" AND code=:code").toString();

      List<ITable> list = null;
      // The read gets its own transaction, which is committed right after the query. On failure it
      // is rolled back and the exception is rethrown unchanged.
      final Transaction tx = session.beginTransaction();
      try {
         list = session.createQuery(hql).setParameter("code", sc.getCode()).list();
         tx.commit();

         // no records found in the table specified
         if (list == null || list.size() == 0) {
            return null;
         }
      } catch (Exception e) {
         tx.rollback();
         throw e;
      } finally {
         // After a successful commit or rollback the transaction is no longer active, so this
         // commits only if neither of those ended it.
         if (tx.isActive()) {
            tx.commit();
         }
      }
      // If several rows match, only the first one returned is used.
      return list.get(0);
   }


   // Assigns a new ID from the ODM table sequencer when none is set yet
   @Override
   public Long createId(final Session session) {

      // An id of 0 is treated like null, so a component built with id 0 also gets a new key.
      if (this.getId() == null || this.getId() == 0) {
         this.setId(new ODMTableSequencer().getNextId(session));
      }
      return this.getId();
   }

   // Broadcasts only from node 0. On every other node it returns without sending, so it is
   // harmless to call everywhere.
   @Override
   public void sendClassData() throws Exception {

      Logger logger = Logger.getRootLogger();

      if (MpiUtils.getNode() > 0) {
         return;
      }

      try {
         // Each link is always sent, with a new empty object standing in for a null one. This
         // keeps the stream aligned with the fixed read sequence in receiveClassData.
         if (this.sensor == null) {
            (new Sensor()).sendClassData();
         } else {
            this.sensor.sendClassData();
         }

         if (this.sensorType == null) {
            (new SensorType()).sendClassData();
         } else {
            this.sensorType.sendClassData();
         }

         if (this.method == null) {
            (new Method()).sendClassData();
         } else {
            this.method.sendClassData();
         }

         if (this.function == null) {
            (new Function()).sendClassData();
         } else {
            this.function.sendClassData();
         }

         if (this.filter == null) {
            (new Filter()).sendClassData();
         } else {
            this.filter.sendClassData();
         }

         // The scalars follow the five links in the order id, code, definition, modified. Changing
         // this order on one side alone corrupts every later read.
         MpiUtils.sendLong(this.id);
         MpiUtils.sendString(this.code);
         MpiUtils.sendString(this.definition);
         MpiUtils.sendDate(this.modified);

         logger.debug(new StringBuilder("Data from class ").append(this.getClass().getSimpleName())
               .append(" sent to slave nodes.").toString());

      } catch (final Exception e) {
         // Logs the sending node, then rethrows so the caller still sees the failure.
         logger.error(new StringBuilder("Problems sending data from class ").append(this.getClass().getSimpleName())
               .append(" from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
         throw e;
      }
   }

   @Override
   public Object receiveClassData() throws Exception {
      // Reads in the same order that sendClassData writes. Each link is rebuilt as a new object,
      // so a link that was null on the sender arrives as an empty object rather than null.
      try {
         this.sensor = new Sensor();
         this.sensor.receiveClassData();
         this.sensorType = new SensorType();
         this.sensorType.receiveClassData();
         this.method = new Method();
         this.method.receiveClassData();
         this.function = new Function();
         this.function.receiveClassData();
         this.filter = new Filter();
         this.filter.receiveClassData();

         this.id = MpiUtils.receiveLong();
         this.code = MpiUtils.receiveString();
         this.definition = MpiUtils.receiveString();
         this.modified = MpiUtils.receiveDate();
      } catch (final Exception e) {
         Logger logger = Logger.getRootLogger();
         logger.error(new StringBuilder("Problems receiving data from class ").append(this.getClass().getSimpleName())
               .append(" into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
         throw e;
      }
      return this;
   }

   @Override
   public String toString() {
      return new StringBuilder("SensorComponent [id=").append(id).append(", sensor=").append(sensor)
      .append(", sensorType=").append(sensorType).append(", method=").append(method).append(", function=")
      .append(function).append(", filter=").append(filter).append(", code=").append(code).append(", definition=")
      .append(definition).append(", modified=").append(modified).append("]").toString();
   }

   @Override
   public String exportRecord() {

      String s = ";";
      String se = "", st = "", me = "", fu = "", fil = "";
      // Each id lookup is guarded separately. A null link, or any other exception while reading
      // it, leaves that column empty instead of failing the whole export.
      try {
         se = Long.toString(this.sensor.getId());
      } catch (final Exception e) {}
      try {
         st = Long.toString(this.sensorType.getId());
      } catch (final Exception e) {}
      try {
         me = Long.toString(this.method.getId());
      } catch (final Exception e) {}
      try {
         fu = Long.toString(this.function.getId());
      } catch (final Exception e) {}
      try {
         fil = Long.toString(this.filter.getId());
      } catch (final Exception e) {}
      // Columns follow exportTitle: id, code, definition, filterid, functionid, methodid,
      // sensorid, sensortypeid, modified. The text "null" produced by null fields is removed. For
      // example, with no filter, link ids 3, 2, 7 and 4, and no modified date, the line ends with
      // ";;3;2;7;4;".
      return
      new String(this.id + s + Utils.trim(this.code) + s +
            Utils.trim(this.definition) + s + fil + s + fu + s + me + s + se + s + st + s +
            this.modified).replace("null", "");
   }

   // Header line for exportRecord; the two column lists must stay in the same order.
   @Override
   public String exportTitle() {
      String s = ";";
      return new String("id" + s + "code" + s + "definition" + s + "filterid" + s + "functionid" + s + "methodid" + s +
            "sensorid" + s + "sensortypeid" + s + "modified");
   }


   @Override
   public Long getId() {
      return this.id;
   }

   public void setId(final Long id) {
      this.id = id;
   }

   public Sensor getSensor() {
      return this.sensor;
   }

   public void setSensor(final Sensor sensor) {
      this.sensor = sensor;
   }

   public SensorType getSensorType() {
      return this.sensorType;
   }

   public void setSensorType(final SensorType sensorType) {
      this.sensorType = sensorType;
   }

   public Method getMethod() {
      return this.method;
   }

   public void setMethod(final Method method) {
      this.method = method;
   }

   public Function getFunction() {
      return this.function;
   }

   public void setFunction(final Function function) {
      this.function = function;
   }

   public Filter getFilter() {
      return this.filter;
   }

   public void setFilter(final Filter filter) {
      this.filter = filter;
   }

   public String getCode() {
      return this.code;
   }

   public void setCode(final String code) {
      this.code = code;
   }

   public String getDefinition() {
      return this.definition;
   }

   public void setDefinition(final String definition) {
      this.definition = definition;
   }

   public Date getModified() {
      return this.modified;
   }

   public void setModified(final Date modified) {
      this.modified = modified;
   }


}
