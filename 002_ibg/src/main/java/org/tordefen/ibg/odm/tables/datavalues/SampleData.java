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
@org.hibernate.annotations.Table(appliesTo = "observationdata.sampledata",
                                 indexes = { @Index(name = "sampledata_sitetimevariable", columnNames = { "siteid", "timestampto", "variableid" }) })
@Table(name = "observationdata.sampledata", uniqueConstraints = @UniqueConstraint(columnNames = { "timestampto", "siteid", "variableid" }))
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class SampleData extends DataValue {
	private static final long serialVersionUID = 1564816986766800864L;

	
	public SampleData() {
		super();
	}
	
	public SampleData(final DataValue dv) {
		super(dv);
	}
	
}
