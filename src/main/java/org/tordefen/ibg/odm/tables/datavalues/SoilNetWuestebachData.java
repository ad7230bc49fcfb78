/*
 * Maps the audited terenodata.soilnetwuestebachdata table as a table-per-class DataValue entity
 * with a custom insert, a unique key and indexes. It also declares a sequence generator.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.ResultCheckStyle;
import org.hibernate.annotations.SQLInsert;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@SequenceGenerator(name="DATAVALUES_STORE", sequenceName="terenodata.terenodata_sequence")
@javax.persistence.Table(name = "terenodata.soilnetwuestebachdata", 
		uniqueConstraints={
			@UniqueConstraint(columnNames={"timestampto", "siteid", "variableid", "processingstatusid"})
		}
)
@SQLInsert(sql="insert into terenodata.soilnetwuestebachdata (binobjecttypeid, binobject, censorcodeid, datavalue, datavalueaccuracy, derivedfrom, importid, modified, modifiedsourceid, offsettypeid, offsetvalue, processingstatusid, qualifierid, sampleid, sensorcomponentid, sensorinstanceid, siteid, timestampfrom, timestampto, variableid, objectid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", check=ResultCheckStyle.NONE)
@org.hibernate.annotations.Table(appliesTo="terenodata.soilnetwuestebachdata", indexes={
	@Index(name="soilnetwuestebachdata_sitetimevariable", columnNames={"siteid", "timestampto", "variableid", "processingstatusid"}),
	@Index(name="soilnetwuestebachdata_importid", columnNames="importid")
})
public class SoilNetWuestebachData extends DataValue {

	private static final long serialVersionUID = 7506804495778295694L;

	public SoilNetWuestebachData() {
		super();
	}

	// Constructs this entity from another DataValue through the parent constructor.
	public SoilNetWuestebachData(DataValue dataValue) {
		super(dataValue);
	}

}
