/*
 * Maps the table ecrawdata.ruec003rawdata as a JPA entity whose columns all come from EddyRawData.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ecrawdata.ruec003rawdata")
public class RUEC003RawData extends EddyRawData {

	private static final long serialVersionUID = 2874007685646309432L;

}
