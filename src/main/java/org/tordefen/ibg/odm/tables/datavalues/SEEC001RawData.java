/*
 * Maps the table ecrawdata.seec001rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.seec001rawdata")
public class SEEC001RawData extends EddyRawData {

	private static final long serialVersionUID = 9143222723078408793L;

}
