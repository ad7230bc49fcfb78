/*
 * Maps the table ecrawdata.roec005rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.roec005rawdata")
public class ROEC005RawData extends EddyRawData {

	private static final long serialVersionUID = -498293559264336235L;

}
