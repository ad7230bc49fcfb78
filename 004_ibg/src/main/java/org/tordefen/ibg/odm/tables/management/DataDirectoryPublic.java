package org.tordefen.ibg.odm.tables.management;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.metadata.Source;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.odm.tables.variables.Variable;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Data directory entry of the public data tables.
 */
@Entity
@Table(name="importandpublish.datadirectorypublic")
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY)
public class DataDirectoryPublic extends DataDirectory {

	private static final long serialVersionUID = 8832246085064600995L;

	public DataDirectoryPublic() {
		super();
	}

	public DataDirectoryPublic(DataTableClass dataTableClass, Site site,
			Source source, Variable variable, ProcessingStatus processingStatus,
			Date minTimestamp, Date maxTimestamp) {
		super(0l, dataTableClass, site, variable,
			processingStatus, minTimestamp, maxTimestamp, source);
	}
}
