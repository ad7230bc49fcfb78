/*
 * Maps the table ecrawdata.roec004rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.roec004rawdata")
public class ROEC004RawData extends EddyRawData {

	private static final long serialVersionUID = -498293559264336235L;

}
