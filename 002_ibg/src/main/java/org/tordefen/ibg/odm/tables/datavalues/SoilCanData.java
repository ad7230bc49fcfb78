package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.SQLInsert;
import org.hibernate.envers.Audited;

@Audited
@Entity
@org.hibernate.annotations.Table(appliesTo = "observationdata.soilcandata", 
      indexes =  { @Index(name="soilcandata_sitetimevariable", columnNames = { "siteid", "timestampto", "variableid" }), 
		   @Index(name="soilcandata_importid", columnNames ="importid") })
@Table(name = "observationdata.soilcandata", uniqueConstraints = @UniqueConstraint(columnNames = { "timestampto", "siteid", "variableid"}))
@SQLInsert(sql = "INSERT INTO observationdata.soilcandata (binobjecttypeid, binobject, censorcodeid, datavalue, datavalueaccuracy, importid, methodid, modified, modifiedsourceid, offsettypeid, offsetvalue, processingstatusid, qualifierid, sampleid, sensorinstanceid, siteid, timestampfrom, timestampto, variableid, objectid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class SoilCanData extends DataValue {
	private static final long serialVersionUID = 1564816986766800864L;

	
	public SoilCanData() {
		super();
	}
	
	public SoilCanData(final DataValue dv) {
		super(dv);
	}
}
