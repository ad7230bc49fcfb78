/*
 * Maps the table ecrawdata.ruec001rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.ruec001rawdata")
public class RUEC001RawData extends EddyRawData {

	private static final long serialVersionUID = 9183608705277606297L;

}
