/*
 * Maps DataDirectory onto the table importandpublish.datadirectoryintern without adding fields of
 * its own. Hibernate builds instances through the empty constructor when it loads rows. The long
 * constructor hands every column value to DataDirectory, which holds the fields.
 */
package org.tordefen.ibg.odm.tables.management;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table (name = "importandpublish.datadirectoryintern")
@Cache(usage=CacheConcurrencyStrategy.READ_ONLY) 
public class DataDirectoryIntern extends DataDirectory {
	
	
	private static final long serialVersionUID = 8832246085064600995L;

	public DataDirectoryIntern() {
		
	}
	
	public DataDirectoryIntern(Long id,
						   Long numberofdata, DataTableClass dataTableClass,
						   Site site, Variable variable,
						   ProcessingStatus processingStatus,
						   Date minTimestamp, Date maxTimestamp,
						   SensorInstance sensorInstance, Boolean sampledata, Date modified) {
		super(0L, numberofdata, dataTableClass, site, variable, processingStatus, minTimestamp, maxTimestamp, sensorInstance, sampledata, modified);
	}
	
}
