/*
 * Maps DataValue rows to the audited table terenodata.sampledata, allowing one row per site,
 * variable and end timestamp, with an index on those three columns.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "terenodata.sampledata", uniqueConstraints = { @UniqueConstraint(columnNames = { "timestampto", "siteid", "variableid" }) })
@org.hibernate.annotations.Table(appliesTo = "terenodata.sampledata", indexes = { @Index(name = "sampledata_sitetimevariable", columnNames = {
        "siteid", "timestampto", "variableid" }) })
public class SampleData extends DataValue {

    private static final long serialVersionUID = 1564816986766800864L;

    // Builds the entity from another DataValue through the matching parent constructor; the empty
    // one lets the persistence layer instantiate loaded rows.
    public SampleData(final DataValue dataValue) {
        super(dataValue);
    }

    public SampleData() {
    }

}
