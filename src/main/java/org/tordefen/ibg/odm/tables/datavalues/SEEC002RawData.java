/*
 * Maps the table ecrawdata.seec002rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.seec002rawdata")
public class SEEC002RawData extends EddyRawData {

	private static final long serialVersionUID = 6282516676911856754L;

}
