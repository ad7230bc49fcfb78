/*
 * Maps the table ecrawdata.ruec002rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.ruec002rawdata")
public class RUEC002RawData extends EddyRawData {

	private static final long serialVersionUID = -5416236439456879610L;

}
