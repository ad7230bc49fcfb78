/*
 * Maps the table ecrawdata.roec001rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.roec001rawdata")
public class ROEC001RawData extends EddyRawData {

	private static final long serialVersionUID = 8629742077118547046L;

}
