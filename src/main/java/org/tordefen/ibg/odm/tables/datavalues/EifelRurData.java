/*
 * Maps DataValue rows to the audited table terenodata.eifelrurdata, allowing one row per site,
 * variable and end timestamp, and inserting through a hand-written statement instead of generated
 * SQL.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.SQLInsert;
import org.hibernate.envers.Audited;

/**
 * Hibernate binds the insert placeholders by position, so the column list must follow its property
 * order with objectid last, and any new mapped field needs a matching column here.
 */
@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "terenodata.eifelrurdata", uniqueConstraints = { @UniqueConstraint(columnNames = { "timestampto", "siteid", "variableid" }) })
@SQLInsert(sql = "INSERT INTO terenodata.eifelrurdata (binobjecttypeid, binobject, censorcodeid, datavalue, datavalueaccuracy, derivedfrom, importid, modified, modifiedsourceid, offsettypeid, offsetvalue, processingstatusid, qualifierid, sampleid, sensorcomponentid, sensorinstanceid, siteid, timestampfrom, timestampto, variableid, objectid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
@org.hibernate.annotations.Table(appliesTo = "terenodata.eifelrurdata", indexes = {
        @Index(name = "eifelrurdata_sitetimevariable", columnNames = { "siteid",
                "timestampto", "variableid" }),
        @Index(name = "eifelrurdata_importid", columnNames = "importid") })
public class EifelRurData extends DataValue {

    private static final long serialVersionUID = -7210042433575416935L;

    // Builds this entity from another DataValue through the matching parent constructor; the empty
    // one below lets the persistence layer instantiate loaded rows.
    public EifelRurData(final DataValue dataValue) {
        super(dataValue);
    }

    public EifelRurData() {
    }
}
