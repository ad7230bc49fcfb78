package org.tordefen.ibg.odm.tables.sensors;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.datavalues.Method;
import org.tordefen.ibg.odm.tables.importing.Filter;
import org.tordefen.ibg.odm.tables.importing.Function;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

/**
 * Component that integrates a complex sensor switch and all the elements needed to generate a sensor instance
 * @see Sensor
 * @see SensorType 
 * @see Method 
 * @see org.tordefen.ibg.odm.tables.importing.Function
 * @see org.tordefen.ibg.odm.tables.importing.Filter
 */
@Audited
@Entity
@Table(name = "sensorcomponents", catalog = "importandpublish", uniqueConstraints = @UniqueConstraint(columnNames = {
		"sensorid", "sensortypeid", "methodid", "code" }) )
public class SensorComponent implements ITable {

	private static final long serialVersionUID = 3327583561109775373L;
	@Id
	@Column(name = "objectid")
	protected Long id;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="sensorid", nullable=false)
	protected Sensor sensor;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="sensortypeid", nullable=false)
	protected SensorType sensorType;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="methodid", nullable=false)
	protected Method method;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="functionid", nullable=false)
	protected Function function;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="filterid", nullable=true)
	protected Filter filter;
	
	
	@Column(name = "code", length = 250, unique = false, nullable = false)
	protected String code;

	@Column(columnDefinition = "text")
	protected String definition;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public SensorComponent() {
	}

	public SensorComponent(Long id, String code, String definition,
			Filter filter, Function function, Method method, Sensor sensor,
			SensorType sensorType, Date modified) {
		super();
		this.id = id;
		this.filter = filter;
		this.sensor = sensor;
		this.sensorType = sensorType;
		this.method = method;
		this.function = function;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	public SensorComponent(SensorComponent o) {
		this.copy(o);
	}

	@Override
	public void copy(Object o) {
		SensorComponent source = (SensorComponent) o;
		this.code = source.getCode();
		this.definition = source.getDefinition();
		this.filter = source.getFilter();
		this.sensor = source.getSensor();
		this.sensorType = source.getSensorType();
		this.method = source.getMethod();
		this.function = source.getFunction();
		this.modified = source.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		SensorComponent s = (SensorComponent)o;
		String hql = new StringBuilder().append("FROM ").append(tableClass).append(" WHERE sensor.id=").append(s.getSensor().getId()).append(" AND sensorType.id=").append(s.getSensorType().getId()).append(" AND method.id=").append(s.getMethod().getId()).append(" AND code=:code").toString();
		List<ITable> list = null;

		Transaction tx = session.beginTransaction();
		try {
			// noinspection unchecked
			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
			if (list == null || list.size() == 0)
				return null;
		} catch (Exception e) {
			tx.rollback();
		} finally {
			if (tx.isActive())
				tx.commit();
		}
		return list.get(0);
	}

	@Override
	public Long createId(Session session) {
		if (this.getId() == null || this.getId() == 0)
			this.setId(new ODMTableSequencer().getNextId(session));
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		final Logger logger = Logger.getRootLogger();
		int node = MpiUtils.getNode();
		if (node > 0)
			return;

		try {
			if (this.sensor == null)
				(new Sensor()).sendClassData();
			else
				this.sensor.sendClassData();
			if (this.sensorType == null)
				(new SensorType()).sendClassData();
			else
				this.sensorType.sendClassData();
			if (this.method == null)
				(new Method()).sendClassData();
			else
				this.method.sendClassData();
			if (this.function == null)
				(new Function()).sendClassData();
			else
				this.function.sendClassData();
			if (this.filter == null)
				(new Filter()).sendClassData();
			else
				this.filter.sendClassData();
			MpiUtils.sendLong(this.id);
			MpiUtils.sendString(this.code);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendDate(this.modified);

			logger.debug("Data from class "+this.getClass().getSimpleName()+" sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending data from class "+this.getClass().getSimpleName()+" from node "+MpiUtils.getNode()+" to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		try {
			this.sensor = new Sensor();
			this.sensor.receiveClassData();
			this.sensorType = new SensorType();
			this.sensorType.receiveClassData();
			this.method = new Method();
			this.method.receiveClassData();
			this.function = new Function();
			this.function.receiveClassData();
			this.filter = new Filter();
			this.filter.receiveClassData();
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.modified =  MpiUtils.receiveDate();
			return (this);
		} catch (Exception e) {
			Logger.getRootLogger().error("Problems receiving data from class "+this.getClass().getSimpleName()+" into node "+MpiUtils.getNode()+"\n"+e);
			throw e;
		}
	}

	@Override
	public String toString() {
		return "SensorComponent [id=" + id + ", sensor=" + sensor
				+ ", sensorType=" + sensorType + ", method=" + method
				+ ", function=" + function + ", filter=" + filter + ", code="
				+ code + ", definition=" + definition + ", modified="
				+ modified + "]";
	}

	@Override
	public String exportRecord() {
		String s = ";";
		String se = "", st = "", me = "", fu = "", fil = "";
		try{se = Long.toString(this.sensor.getId());}catch(Exception e){}
		try{st = Long.toString(this.sensorType.getId());}catch(Exception e){}
		try{me = Long.toString(this.method.getId());}catch(Exception e){}
		try{fu = Long.toString(this.function.getId());}catch(Exception e){}
		try{fil = Long.toString(this.filter.getId());}catch(Exception e){}

		return ((new String(id + s + Utils.trim(code) + s + Utils.trim(definition) + s + fil + s + fu + s + me +  s + se + s + st + s + modified))
				.replace("null", ""));
	}

	@Override
	public String exportTitle() {
		String s = ";";
		return (new String("id" + s + "code" + s + "definition" + s + "filterid" + s + "functionid" + s + "methodid" + s + s + "sensorid" + s + "sensortypeid" + s + "status" + s + "variableid" + s + "modified"));
	}

	// ////////////////////// getters setters //////////////////////////
	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	
	public Sensor getSensor() {
		return sensor;
	}

	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
	}

	public SensorType getSensorType() {
		return sensorType;
	}

	public void setSensorType(SensorType sensorType) {
		this.sensorType = sensorType;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
