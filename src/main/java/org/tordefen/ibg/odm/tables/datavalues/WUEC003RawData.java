/*
 * Maps the fields inherited from EddyRawData onto table ecrawdata.wuec003rawdata, adding none of
 * its own.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="ecrawdata.wuec003rawdata")
public class WUEC003RawData extends EddyRawData
{
	/**
	 * Serial VersionId
	 */
	private static final long serialVersionUID = 2874007685646309432L;
	
}
