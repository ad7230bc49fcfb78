package org.tordefen.ibg.tsm.functions;

import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.tsm.utils.DataCache;
import org.tordefen.ibg.tsm.utils.Logging;

/*
 * Converts voltages from Spade3 Soil Moisture Sensors to Soil Moisture in Percent
 *
 */
public class Spade3MoistureZone2 implements IFunction {
    /*
     * Returns the soil moisture in percent computed from the sensor voltage 
     */

    private static Double soilMoisture(Double volts) {
	double eps = -0.28853D + 1.0D / (-0.16237D + 0.382257D / volts);
	double sm = 100.0D * (Math.sqrt(eps) - 1.5694674D) / 7.8622796D;
	return sm;
    }

    public Spade3MoistureZone2(Logging logger, DataCache tableContents) {
    }

    public Object convert(Object[] dataObjects, Object previousDataObject) {
	if (dataObjects == null || dataObjects.length == 0) {
	    return null;
	}
	DataValue d = new DataValue((DataValue) dataObjects[0]);
	d.setDatavalue(soilMoisture(d.getDatavalue()));
	return d;
    }
}
