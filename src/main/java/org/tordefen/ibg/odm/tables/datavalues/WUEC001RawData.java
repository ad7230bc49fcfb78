/*
 * Maps table wuec001rawdata in catalog ecrawdata as an entity, adding nothing to what EddyRawData
 * defines.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "wuec001rawdata", catalog = "ecrawdata")
public class WUEC001RawData extends EddyRawData {

	private static final long serialVersionUID = 2874007685646309432L;

}
