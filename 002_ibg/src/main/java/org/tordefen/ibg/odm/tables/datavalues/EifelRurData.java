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
@org.hibernate.annotations.Table(appliesTo = "observationdata.eifelrurdata", 
      indexes =  { @Index(name="eifelrurdata_sitetimevariable", columnNames = { "siteid", "timestampto", "variableid" }), 
		   @Index(name="eifelrurdata_importid", columnNames ="importid") })
@Table(name = "observationdata.eifelrurdata", uniqueConstraints = @UniqueConstraint(columnNames = { "timestampto", "siteid", "variableid"}))
@SQLInsert(sql = "INSERT INTO observationdata.eifelrurdata (binobjecttypeid, binobject, censorcodeid, datavalue, datavalueaccuracy, importid, methodid, modified, modifiedsourceid, offsettypeid, offsetvalue, processingstatusid, qualifierid, sampleid, sensorinstanceid, siteid, timestampfrom, timestampto, variableid, objectid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class EifelRurData extends DataValue {
	private static final long serialVersionUID = -7210042433575416935L;

	public EifelRurData() {
		super();
	}
	
	public EifelRurData(final DataValue dv) {
		super(dv);
	}
}
