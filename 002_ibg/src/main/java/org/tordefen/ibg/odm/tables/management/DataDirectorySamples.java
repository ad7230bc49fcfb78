package org.tordefen.ibg.odm.tables.management;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "importandpublish.datadirectorysamples")
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY)
public class DataDirectorySamples extends DataDirectory {

    private static final long serialVersionUID = 8832246085064600995L;

    public DataDirectorySamples() {
        super();
    }

    // the given id is ignored; the record always starts with id 0
    public DataDirectorySamples(Long id, Long numberofdata, String datatableclassname, Site site, Variable variable, ProcessingStatus processingStatus, Date minTimestamp, Date maxTimestamp, SensorComponent sensorComponent, SensorInstance sensorInstance, Boolean sampledata, Date modified) {
        super(Long.valueOf(0L), numberofdata, datatableclassname, site, variable, processingStatus, minTimestamp, maxTimestamp, sensorComponent, sensorInstance, sampledata, modified);
    }

}
