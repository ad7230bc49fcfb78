/*
 * Maps the inherited DataValue columns onto table partitions.terenodata_2011_1, adding no fields
 * and, unlike TerenoData, no auditing, unique constraint or custom insert.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
@Table(name="partitions.terenodata_2011_1")
public class TerenoData_2011_1 extends DataValue
{
	private static final long serialVersionUID = -807390127597803956L;
}
