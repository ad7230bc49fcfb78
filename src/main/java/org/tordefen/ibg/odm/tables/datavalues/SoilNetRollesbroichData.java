/*
 * Maps the audited terenodata.soilnetrollesbroichdata table as a table-per-class DataValue entity.
 * It declares the same unique key, index and custom-insert shape that SoilCanData declares for its
 * own table.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.ResultCheckStyle;
import org.hibernate.annotations.SQLInsert;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@javax.persistence.Table(name = "terenodata.soilnetrollesbroichdata", 
		uniqueConstraints={
			@UniqueConstraint(columnNames={"timestampto", "siteid", "variableid", "processingstatusid"})
		}
)
@SQLInsert(sql="INSERT INTO terenodata.soilnetrollesbroichdata (binobjecttypeid, binobject, censorcodeid, datavalue, datavalueaccuracy, derivedfrom, importid, modified, modifiedsourceid, offsettypeid, offsetvalue, processingstatusid, qualifierid, sampleid, sensorcomponentid, sensorinstanceid, siteid, timestampfrom, timestampto, variableid, objectid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", check=ResultCheckStyle.NONE)
@org.hibernate.annotations.Table(appliesTo="terenodata.soilnetrollesbroichdata", indexes={
	@Index(name="soilnetrollesbroichdata_sitetimevariable", columnNames={"siteid", "timestampto", "variableid", "processingstatusid"}),
	@Index(name="soilnetrollesbroichdata_importid", columnNames="importid")
})
public class SoilNetRollesbroichData extends DataValue {

	private static final long serialVersionUID = -7210042433575416935L;

	public SoilNetRollesbroichData() {
		super();
	}

	// Builds this entity from another DataValue through the parent's constructor that takes a
	// DataValue.
	public SoilNetRollesbroichData(DataValue dataValue) {
		super(dataValue);
	}

}
