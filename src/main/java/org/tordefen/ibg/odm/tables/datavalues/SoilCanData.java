/*
 * Maps the audited terenodata.soilcandata table as a table-per-class DataValue entity. It uses a
 * hand-written insert statement and declares its indexes through Hibernate annotations.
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
@javax.persistence.Table(name = "terenodata.soilcandata", 
		uniqueConstraints={
			@UniqueConstraint(columnNames={"timestampto", "siteid", "variableid", "processingstatusid"})
		}
)
@SQLInsert(sql="INSERT INTO terenodata.soilcandata (binobjecttypeid, binobject, censorcodeid, datavalue, datavalueaccuracy, derivedfrom, importid, modified, modifiedsourceid, offsettypeid, offsetvalue, processingstatusid, qualifierid, sampleid, sensorcomponentid, sensorinstanceid, siteid, timestampfrom, timestampto, variableid, objectid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", check=ResultCheckStyle.NONE)
@org.hibernate.annotations.Table(appliesTo="terenodata.soilcandata", indexes={
	@Index(name="soilcandata_sitetimevariable", columnNames={"siteid", "timestampto", "variableid", "processingstatusid"}),
	@Index(name="soilcandata_importid", columnNames="importid")
})
public class SoilCanData extends DataValue {

	private static final long serialVersionUID = 1564816986766800864L;

	public SoilCanData() {
		super();
	}

	public SoilCanData(DataValue dataValue) {
		super(dataValue);
	}

}
