/*
 * Maps the table ecrawdata.roec002rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.roec002rawdata")
public class ROEC002RawData extends EddyRawData {

	private static final long serialVersionUID = 1491825848580498137L;

}
