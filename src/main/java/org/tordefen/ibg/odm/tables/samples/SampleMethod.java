/*
 * Maps one row of the samplemethods table, which links a Sample to a Method and a Source, as a
 * Hibernate entity audited by Envers. createId draws a key from ODMTableSequencer when none is
 * set, and getPersistedRecord returns null without any lookup. sendClassData on node 0 writes the
 * Source, Sample and Method blocks, then id, timestamp and modified, through MpiUtils.
 * receiveClassData reads them back in exactly that order. The Sample block is written by
 * Sample.sendClassData, so each transfer nests the whole sample, including its site, sample type,
 * source and offset type.
 */
package org.tordefen.ibg.odm.tables.samples;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.datavalues.Method;
import org.tordefen.ibg.odm.tables.management.Source;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "samplemethods", catalog = "observationreferences")
public class SampleMethod implements ITable {

    private static final long serialVersionUID = 317579875729909932L;

    @Id
    @Column(name = "objectid")
    protected Long            id;
    @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
    protected Date            timestamp;
    /**
     * The sample, source and method references are all required and loaded lazily, and merging a
     * SampleMethod also merges each of them.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
    @JoinColumn(name = "sampleid", nullable = false)
    protected Sample          sample                             = null;

    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
    @JoinColumn(name = "sourceid", nullable = false)
    protected Source          source                             = null;

    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade(value = { org.hibernate.annotations.CascadeType.MERGE })
    @JoinColumn(name = "methodid", nullable = false)
    protected Method          method                             = null;

    @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
    protected Date            modified;

    public SampleMethod() {
    }

    /**
     * Copy constructor: the id is not copied, so the new instance starts without a key.
     */
    public SampleMethod(SampleMethod o) {
        super();
        copy(o);
    }

    public SampleMethod(Long id, Method method, Sample sample, Source source, Date timestamp,
            Date modified) {
        super();
        this.id = id;
        this.timestamp = timestamp;
        this.sample = sample;
        this.source = source;
        this.method = method;
        this.modified = modified;
    }

    /**
     * Copies every field except id; the Sample, Source and Method objects are shared with other,
     * not duplicated. Throws ClassCastException when o is not a SampleMethod.
     */
    @Override
    public void copy(Object o) {
        SampleMethod other = (SampleMethod) o;
        timestamp = other.getTimestamp();
        sample = other.getSample();
        source = other.getSource();
        method = other.getMethod();
        modified = other.getModified();
    }

    /**
     * Assigns a new id from the sequencer when none is set.
     */
    @Override
    public Long createId(Session session) {
        // 0 counts as unset just like null. The key comes from ODMTableSequencer, not from the
        // SampleSequencer that Sample uses.
        if (this.getId() == null || this.getId() == 0)
            setId((new ODMTableSequencer()).getNextId(session));
        return this.getId();
    }

    @Override
    public void sendClassData() throws Exception {
        Logger logger = Logger.getRootLogger();
        // Only node 0 writes; any node with a higher number returns at once.
        int nNode = MpiUtils.getNode();
        if (nNode > 0)
            return;

        try {
            // Class data
            if (source == null)
                (new Source()).sendClassData();
            else
                source.sendClassData();
            if (sample == null)
                (new Sample()).sendClassData();
            else
                sample.sendClassData();
            if (method == null)
                (new Method()).sendClassData();
            else
                method.sendClassData();
            // Data from specific class
            MpiUtils.sendLong(id);
            // The scalar fields follow the three blocks in the order id, timestamp, modified.
            MpiUtils.sendDate(timestamp);
            MpiUtils.sendDate(modified);

            logger.debug(new StringBuilder("Data from class ").append(getClass().getSimpleName())
                    .append(" sent to slave nodes.").toString());
        } catch (Exception e) {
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
            // Reads the blocks in the same order sendClassData writes them, replacing each
            // reference with a new object filled from the stream.
            source = new Source();
            source.receiveClassData();
            sample = new Sample();
            sample.receiveClassData();
            method = new Method();
            method.receiveClassData();
            id = MpiUtils.receiveLong();
            timestamp = MpiUtils.receiveDate();
            modified = MpiUtils.receiveDate();
        } catch (Exception e) {
            // The error is logged with the node number and the exception, then rethrown unchanged.
            logger.error(new StringBuilder("Problems receiving data from class ")
                    .append(getClass().getSimpleName()).append(" into node ")
                    .append(MpiUtils.getNode()).append("\n").append(e).toString());
            throw e;
        }
        return this;
    }

    @Override
    public String toString() {
        return new StringBuilder("SampleMethod [id=").append(id).append(", timestamp=")
                .append(timestamp).append(", sample=").append(sample).append(", source=")
                .append(source).append(", method=").append(method).append(", modified=")
                .append(modified).append("]").toString();
    }

    @Override
    public String exportRecord() {
        String s = ";";
        // Columns are id, methodid, sampleid, sourceid, timestamp and modified. The method, sample
        // and source references are dereferenced directly here, so each must be set before export.
        String r = new String(id + s + method.getId() + s + sample.getId() + s + source.getId()
                + s + timestamp + s + modified);
        // A null id or date, which concatenation writes as the text null, becomes an empty field.
        return r.replace("null", "");
    }

    @Override
    public String exportTitle() {
        String s = ";";
        return new String(new StringBuilder("id").append(s).append("methodid").append(s)
                .append("sampleid").append(s).append("sourceid").append(s).append("timestamp")
                .append(s).append("modified").append(s).append("{propertynameids}").toString());
    }

    @Override
    public ITable getPersistedRecord(Session session, ITable o) {
        // Performs no lookup and returns null for every input.
        return null;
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

    public Sample getSample() {
        return sample;
    }

    public void setSample(Sample sample) {
        this.sample = sample;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }
}
