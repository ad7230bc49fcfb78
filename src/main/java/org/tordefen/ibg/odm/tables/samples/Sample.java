/*
 * Maps one row of the samples table as a Hibernate entity audited by Envers, and also moves that
 * row between processes and into a semicolon-separated text export. getPersistedRecord looks for
 * an existing row with the same timestamp, site and sample type. createId draws a new key from
 * SampleSequencer when none is set. sendClassData on node 0 writes a sample through MpiUtils as a
 * fixed sequence: first the four referenced objects, then the scalar fields. receiveClassData
 * reads that sequence back, so the two methods must keep the same order. exportRecord and
 * exportTitle produce a data line and a header line.
 */
package org.tordefen.ibg.odm.tables.samples;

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
import org.tordefen.ibg.odm.sequences.SampleSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.SampleType;
import org.tordefen.ibg.odm.tables.datavalues.OffsetType;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.publishing.Project;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "samples", catalog = "observationreferences")
public class Sample implements ITable {

    private static final long serialVersionUID = -4717680514334940080L;

    /**
     * Primary key, stored in column objectid; createId fills it when it is null or 0.
     */
    @Id
    @Column(name = "objectid")
    protected Long            id;
    @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
    protected Date            timestamp;
    /**
     * The Site is loaded lazily on first access, and the MERGE cascade means merging a Sample also
     * merges the Site it points to; the same holds for sampleType and source below.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
    @JoinColumn(name = "siteid", nullable = false)
    protected Site            site                               = null;

    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
    @JoinColumn(name = "sampletypeid", nullable = false)
    protected SampleType      sampleType                         = null;

    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
    @JoinColumn(name = "sourceid", nullable = false)
    protected Source          source                             = null;

    /**
     * Business key: required, unique across the table and at most 250 characters.
     */
    @Column(name = "code", length = 250, unique = true, nullable = false)
    protected String          code                               = null;
    @Column(unique = false, nullable = true)
    protected String          labsamplecode                      = null;
    @Column(columnDefinition = "text")
    protected String          definition                         = null;
    @Column(columnDefinition = "text")
    protected String          remarks                            = null;
    @Column(columnDefinition = "text")
    private String            location;

    /**
     * This field has no mapping annotation, so JPA maps it to a column named offsetvalue with
     * default settings.
     */
    Double                    offsetvalue                        = null;

    /**
     * Optional, and unlike site, sampleType and source it has no MERGE cascade, so merging a
     * Sample does not merge its OffsetType.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "offsettypeid", nullable = true)
    protected OffsetType      offsetType;

    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
    @JoinColumn(name = "projectid", nullable = true)
    private Project           project                            = null;

    @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
    protected Date            modified;

    public Sample() {
    }

    public Sample(Long id, String code, String definition, String labsamplecode, String location,
            OffsetType offsetType, Double offsetvalue, Project project, String remarks,
            SampleType sampleType, Site site, Source source, Date timestamp, Date modified) {
        super();
        this.id = id;
        this.timestamp = timestamp;
        this.site = site;
        this.sampleType = sampleType;
        this.source = source;
        this.code = code;
        this.labsamplecode = labsamplecode;
        this.definition = definition;
        this.remarks = remarks;
        this.location = location;
        this.offsetvalue = offsetvalue;
        this.offsetType = offsetType;
        this.project = project;
        this.modified = modified;
    }

    /**
     * Copy constructor: takes every field except id from o, so the copy starts with no key and
     * createId will give it one.
     */
    public Sample(Sample o) {
        super();
        copy(o);
    }

    /**
     * Assigns field by field, so the copy and other share the same Site, SampleType, Source,
     * OffsetType and Project objects, and id stays as it was. Throws ClassCastException when o is
     * not a Sample.
     */
    @Override
    public void copy(Object o) {
        Sample other = (Sample) o;
        code = other.getCode();
        definition = other.getDefinition();
        timestamp = other.getTimestamp();

        site = other.getSite();
        sampleType = other.getSampleType();
        source = other.getSource();
        code = other.getCode();
        labsamplecode = other.getLabsamplecode();
        definition = other.getDefinition();
        remarks = other.getRemarks();
        location = other.getLocation();

        offsetvalue = other.getOffsetvalue();
        offsetType = other.getOffsetType();
        project = other.getProject();
        modified = other.getModified();
    }

    @Override
    public ITable getPersistedRecord(Session session, ITable o) {
        // The entity name in the query is the runtime simple class name of o.
        String tableClass = o.getClass().getSimpleName();
        Sample s = (Sample) o;
        // Only the timestamp is a bound parameter; the site and sample-type ids are written into
        // the text as numbers. For example, site 5 and type 3 give "... WHERE timestamp=:timestamp
        // AND site.id=5 AND sampleType.id=3". Both references must be set, or a
        // NullPointerException is thrown before any transaction begins.
        String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE timestamp=:timestamp")
                .append(" AND site.id=").append(s.getSite().getId())
                .append(" AND sampleType.id=").append(s.getSampleType().getId()).toString();
        List<ITable> list = null;
        // The lookup runs in its own transaction on the session it is given.
        Transaction tx = session.beginTransaction();
        try {
            list = session.createQuery(hql).setParameter("timestamp", s.getTimestamp()).list();
            tx.commit();
            // When nothing matches, the method commits and returns null; when several rows match,
            // it returns the first one in query order.
            if (list == null || list.size() == 0)
                return null;
        } catch (Exception e) {
            // On failure the transaction is rolled back and the exception is passed on to the
            // caller unchanged.
            tx.rollback();
            throw e;
        } finally {
            if (tx.isActive())
                tx.commit();
        }
        return list.get(0);
    }

    @Override
    public Long createId(Session session) {
        // A key of null or 0 counts as unset. For example, id 0 gets the next sequence value,
        // while id 42 is kept and returned.
        if (this.getId() == null || this.getId() == 0)
            setId((new SampleSequencer()).getNextId(session));
        return this.getId();
    }

    @Override
    public void sendClassData() throws Exception {
        Logger logger = Logger.getRootLogger();
        // Only node 0 sends; any node with a higher number returns at once without writing
        // anything.
        int nNode = MpiUtils.getNode();
        if (nNode > 0)
            return;

        try {
            // Class data
            if (site == null)
                (new Site()).sendClassData();
            else
                site.sendClassData();
            if (sampleType == null)
                (new SampleType()).sendClassData();
            else
                sampleType.sendClassData();
            if (source == null)
                (new Source()).sendClassData();
            else
                source.sendClassData();
            if (offsetType == null)
                (new OffsetType()).sendClassData();
            else
                offsetType.sendClassData();
            // The scalar fields follow in a fixed order that receiveClassData reads back one for
            // one: id, timestamp, offsetvalue, the five strings, then modified. project is not
            // part of the stream.
            MpiUtils.sendLong(id);
            MpiUtils.sendDate(timestamp);
            MpiUtils.sendDouble(offsetvalue);
            MpiUtils.sendString(code);
            MpiUtils.sendString(labsamplecode);
            MpiUtils.sendString(definition);
            MpiUtils.sendString(remarks);
            MpiUtils.sendString(location);
            MpiUtils.sendDate(modified);

            logger.debug(new StringBuilder("Data from class ").append(getClass().getSimpleName())
                    .append(" sent to slave nodes.").toString());
        } catch (Exception e) {
            // The error is logged together with the node number and then rethrown, so the caller
            // sees the original exception.
            logger.error(new StringBuilder("Problems sending data from class ")
                    .append(getClass().getSimpleName()).append(" from node ")
                    .append(MpiUtils.getNode()).append(" to slave nodes").toString());
            throw e;
        }
    }

    @Override
    public Object receiveClassData() throws Exception {
        Logger logger = Logger.getRootLogger();
        try {
            // Receive class data
            site = new Site();
            site.receiveClassData();
            sampleType = new SampleType();
            sampleType.receiveClassData();
            source = new Source();
            source.receiveClassData();
            offsetType = new OffsetType();
            offsetType.receiveClassData();
            // Receive specific class data
            id = MpiUtils.receiveLong();
            timestamp = MpiUtils.receiveDate();
            offsetvalue = MpiUtils.receiveDouble();
            code = MpiUtils.receiveString();
            labsamplecode = MpiUtils.receiveString();
            definition = MpiUtils.receiveString();
            remarks = MpiUtils.receiveString();
            location = MpiUtils.receiveString();
            modified = MpiUtils.receiveDate();
        } catch (Exception e) {
            logger.error(new StringBuilder("Problems receiving data from class ")
                    .append(getClass().getSimpleName()).append(" into node ")
                    .append(MpiUtils.getNode()).append("\n").append(e).toString());
            throw e;
        }
        // Returns this same instance, now filled from the stream.
        return this;
    }

    @Override
    public String toString() {
        return new StringBuilder("Sample [id=").append(id).append(", timestamp=")
                .append(timestamp).append(", site=").append(site).append(", sampleType=")
                .append(sampleType).append(", source=").append(source).append(", code=")
                .append(code).append(", labsamplecode=").append(labsamplecode)
                .append(", definition=").append(definition).append(", remarks=").append(remarks)
                .append(", location=").append(location).append(", offsetvalue=")
                .append(offsetvalue).append(", offsetType=").append(offsetType)
                .append(", project=").append(project).append(", modified=").append(modified)
                .append("]").toString();
    }

    @Override
    public String exportRecord() {
        // Fields are separated by s, a semicolon. A semicolon inside definition, labsamplecode or
        // remarks is turned into sr, a comma, so it cannot split the line.
        String s = ";";
        String sr = ",";
        String ot = "";
        String pr = "";
        String st = "";
        String so = "";
        String si = "";
        // Missing references are exported as empty fields
        try {
            ot = Long.toString(offsetType.getId());
        } catch (Exception e) {
        }
        try {
            pr = Long.toString(project.getId());
        } catch (Exception e) {
        }
        try {
            st = Long.toString(sampleType.getId());
        } catch (Exception e) {
        }
        try {
            so = Long.toString(source.getId());
        } catch (Exception e) {
        }
        try {
            si = Long.toString(site.getId());
        } catch (Exception e) {
        }
        // The replaced text is stored back into the fields, so the instance keeps the commas after
        // the export.
        if (definition != null)
            definition = definition.replace(s, sr);
        if (labsamplecode != null)
            labsamplecode = labsamplecode.replace(s, sr);
        if (remarks != null)
            remarks = remarks.replace(s, sr);
        // Builds 14 fields with 13 semicolons. Concatenation writes a null id, offsetvalue or date
        // as the text null. For example, an unset offsetvalue gives ";null;", which the replace
        // below turns into an empty field.
        String r = new String(id + s + Utils.trim(code) + s + Utils.trim(definition) + s
                + Utils.trim(labsamplecode) + s + Utils.trim(location) + s + offsetvalue + s + ot
                + s + pr + s + Utils.trim(remarks) + s + st + s + si + s + so + s + timestamp + s
                + modified);
        return r.replace("null", "");
    }

    @Override
    public String exportTitle() {
        // Header names in a fixed order, each followed by a semicolon except the last.
        String s = ";";
        return new String(new StringBuilder("id").append(s).append("code").append(s)
                .append("definition").append(s).append("labsamplecode").append(s)
                .append("location").append(s).append("offsetvalue").append(s)
                .append("offsettypeid").append(s).append("projectid").append(s).append("remarks")
                .append(s).append("sampletypeid").append(s).append("sourceid").append(s)
                .append("siteid").append(s).append("timestamp").append(s).append("modified")
                .toString());
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public SampleType getSampleType() {
        return sampleType;
    }

    public void setSampleType(SampleType sampleType) {
        this.sampleType = sampleType;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabsamplecode() {
        return labsamplecode;
    }

    public void setLabsamplecode(String labsamplecode) {
        this.labsamplecode = labsamplecode;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Double getOffsetvalue() {
        return offsetvalue;
    }

    public void setOffsetvalue(Double offsetvalue) {
        this.offsetvalue = offsetvalue;
    }

    public OffsetType getOffsetType() {
        return offsetType;
    }

    public void setOffsetType(OffsetType offsetType) {
        this.offsetType = offsetType;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }
}
