/*
 * Maps the table ecrawdata.meec001rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.meec001rawdata")
public class MEEC001RawData extends EddyRawData {

	private static final long serialVersionUID = -8279441177462193996L;

}
