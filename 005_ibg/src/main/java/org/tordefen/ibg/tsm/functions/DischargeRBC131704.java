package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

public class DischargeRBC131704 implements IFunction {

    protected Logger logger;

    public DischargeRBC131704(Logger logger) {
        this.logger = logger;
    }

    /**
     * convert waterLevel into discharge using the rating curve
     *
     * @param dataObjects only this first object is considered
     * @param previousDataObject not used here
     * @return a new DataValue with the discharge
     */
    @Override
    public Object convert(Object[] dataObjects, Object previousDataObject) {
        if (dataObjects == null || dataObjects.length == 0) {
            return null;
        }

        DataValue d = new DataValue((DataValue) dataObjects[0]);

        d.setDatavalueaccuracy(null);
        double h = (double) d.getDatavalue() * 10;

        // cubic rating curve; negative water levels or discharges become NaN
        d.setDatavalue(5.16e-07 * Math.pow(h, 3) + 0.00092 * Math.pow(h, 2) + 0.0433 * h - 0.33211);
        if (h < 0.0 || d.getDatavalue() < 0.0) {
            d.setDatavalue(Double.NaN);
        }

        return d;
    }
}
