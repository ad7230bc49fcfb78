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
@org.hibernate.annotations.Table(appliesTo = "observationdata.soilnetwuestebachdata", 
      indexes =  { @Index(name="soilnetwuestebachdata_sitetimevariable", columnNames = { "siteid", "timestampto", "variableid" }), 
		   @Index(name="soilnetwuestebachdata_importid", columnNames ="importid") })
@Table(name = "observationdata.soilnetwuestebachdata", uniqueConstraints = @UniqueConstraint(columnNames = { "timestampto", "siteid", "variableid"}))
@SQLInsert(sql = "insert into observationdata.soilnetwuestebachdata (binobjecttypeid, binobject, censorcodeid, datavalue, datavalueaccuracy, importid, methodid, modified, modifiedsourceid, offsettypeid, offsetvalue, processingstatusid, qualifierid, sampleid, sensorinstanceid, siteid, timestampfrom, timestampto, variableid, objectid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class SoilNetWuestebachData extends DataValue {
	private static final long serialVersionUID = 7506804495778295694L;

	public SoilNetWuestebachData() {
		super();
	}
	
	public SoilNetWuestebachData(final DataValue dv) {
		super(dv);
	}
}
