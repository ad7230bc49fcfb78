package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@javax.persistence.Table(name = "partitions.soilnetrollesbroichdata_2012_1")
public class SoilNetRollesbroichdata_2012_1 extends DataValue {

	private static final long serialVersionUID = -807390127597803956L;

}
