/*
 * Maps rows of ecrawdata.eddyrawdata onto objects, each keyed by its timestamp and carrying eleven
 * integer readings, any of which may be null. Hibernate builds instances through the no-argument
 * constructor and fills the fields, while callers can pass every value at once to the full
 * constructor; the getters and setters neither check nor convert values.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * With table-per-class inheritance, each subclass gets its own table repeating all these columns
 * instead of joining back to this one.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "ecrawdata.eddyrawdata")
public class EddyRawData implements Serializable {

    /**
     * Fixed so serialized instances stay readable after compatible edits to the class.
     */
    private static final long serialVersionUID = -1299778731919637751L;
    /**
     * Timestamp alone is the primary key, so two readings at the same instant cannot both be
     * stored, and the column type is set to TIMESTAMP WITH TIME ZONE instead of being derived from
     * the Date.
     */
    @Id
    @Column(name="timestamp", columnDefinition = "TIMESTAMP WITH TIME ZONE")
    protected Date timestamp;
    /**
     * Readings without a mapping annotation use columns named after their fields; the explicit
     * null default, possible because these are Integer rather than int, leaves a column NULL when
     * no value is set.
     */
    protected Integer windspeedx = null;
    protected Integer windspeedy = null;
    protected Integer windspeedz = null;
    protected Integer sonictemperature = null;
    protected Integer co2concentration = null;
    protected Integer h2oconcentration = null;
    protected Integer airpressure = null;
    protected Integer airtemperature = null;
    protected Integer relativehumidity = null;
    protected Integer anemometerdiagnosis = null;
    protected Integer gasanalyzerdiagnosis = null;

    /**
     * Arguments are assigned in declaration order, so callers must pass them in exactly this
     * sequence; since eleven of them are Integer, swapped values still compile.
     */
    public EddyRawData(Date timestamp, Integer windspeedx, Integer windspeedy, Integer windspeedz, Integer sonictemperature, Integer co2concentration, Integer h2oconcentration, Integer airpressure, Integer airtemperature, Integer relativehumidity, Integer anemometerdiagnosis, Integer gasanalyzerdiagnosis) {
        this.timestamp = timestamp;
        this.windspeedx = windspeedx;
        this.windspeedy = windspeedy;
        this.windspeedz = windspeedz;
        this.sonictemperature = sonictemperature;
        this.co2concentration = co2concentration;
        this.h2oconcentration = h2oconcentration;
        this.airpressure = airpressure;
        this.airtemperature = airtemperature;
        this.relativehumidity = relativehumidity;
        this.anemometerdiagnosis = anemometerdiagnosis;
        this.gasanalyzerdiagnosis = gasanalyzerdiagnosis;
    }

    /**
     * Required by JPA to instantiate rows read from the table; leaves every reading null and the
     * timestamp unset until setters run.
     */
    public EddyRawData() {
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getWindspeedx() {
        return windspeedx;
    }

    public void setWindspeedx(Integer windspeedx) {
        this.windspeedx = windspeedx;
    }

    public Integer getWindspeedy() {
        return windspeedy;
    }

    public void setWindspeedy(Integer windspeedy) {
        this.windspeedy = windspeedy;
    }

    public Integer getWindspeedz() {
        return windspeedz;
    }

    public void setWindspeedz(Integer windspeedz) {
        this.windspeedz = windspeedz;
    }

    public Integer getSonictemperature() {
        return sonictemperature;
    }

    public void setSonictemperature(Integer sonictemperature) {
        this.sonictemperature = sonictemperature;
    }

    public Integer getCo2concentration() {
        return co2concentration;
    }

    public void setCo2concentration(Integer co2concentration) {
        this.co2concentration = co2concentration;
    }

    public Integer getH2oconcentration() {
        return h2oconcentration;
    }

    public void setH2oconcentration(Integer h2oconcentration) {
        this.h2oconcentration = h2oconcentration;
    }

    public Integer getAirpressure() {
        return airpressure;
    }

    public void setAirpressure(Integer airpressure) {
        this.airpressure = airpressure;
    }

    public Integer getAirtemperature() {
        return airtemperature;
    }

    public void setAirtemperature(Integer airtemperature) {
        this.airtemperature = airtemperature;
    }

    public Integer getRelativehumidity() {
        return relativehumidity;
    }

    public void setRelativehumidity(Integer relativehumidity) {
        this.relativehumidity = relativehumidity;
    }

    public Integer getAnemometerdiagnosis() {
        return anemometerdiagnosis;
    }

    public void setAnemometerdiagnosis(Integer anemometerdiagnosis) {
        this.anemometerdiagnosis = anemometerdiagnosis;
    }

    public Integer getGasanalyzerdiagnosis() {
        return gasanalyzerdiagnosis;
    }

    /**
     * Like every setter here, stores the value as given, null included.
     */
    public void setGasanalyzerdiagnosis(Integer gasanalyzerdiagnosis) {
        this.gasanalyzerdiagnosis = gasanalyzerdiagnosis;
    }
}
