/*
 * Maps the partition table partitions.soilcandata_2011_1 as a separate DataValue entity. No
 * auditing, unique constraint or custom insert is declared here.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@javax.persistence.Table(name = "partitions.soilcandata_2011_1")
public class SoilCanData_2011_1 extends DataValue {

	private static final long serialVersionUID = -807390127597803956L;

}
