/*
 * Maps an offset type, a code tied to one Unit, to observationreferences.offsettypes with Envers
 * auditing. It follows the same lifecycle as the other reference tables here: createId draws an id
 * from ODMTableSequencer, and getPersistedRecord finds an existing row by code and unit id.
 * exportRecord writes a semicolon-separated line, and sendClassData on node 0 pairs with
 * receiveClassData. Its MPI message carries the unit's own data ahead of this record's fields.
 */
package org.tordefen.ibg.odm.tables.datavalues;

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
import org.tordefen.ibg.odm.tables.cv.Unit;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "observationreferences.offsettypes",
		uniqueConstraints= 
		@UniqueConstraint(columnNames= {"unitid", "code"}))
public class OffsetType implements ITable {
	private static final long serialVersionUID = 1048010770889937429L;
	@Id
	@Column(name="objectid")
	protected Long id;	
	
	// Loaded lazily and required; getPersistedRecord and exportRecord both dereference it, so a
	// null unit makes them throw NullPointerException.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="unitid", nullable=false)
	protected Unit unit;

	// Declared unique on its own, and the table also declares code unique together with unitid.
	@Column(name="code", length=250, unique=true, nullable=false)
	protected String code;	
	
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)
	protected Date modified;
	
	
	public OffsetType(Long id, String code, Unit unit, Date modified) {
		this.id = id;
		this.unit = unit;
		this.code = code;
		this.modified = modified;
	}
	
	
	public OffsetType() {
		
	}
	
	
	// copy sets code, unit and modified only, so the id stays null until createId or setId assigns
	// one.
	public OffsetType(OffsetType other) {
		copy(other);
	}
	
	
	@Override
	public Long createId(Session ses) {
		if(getId() == null || getId() == 0) {
			setId(new ODMTableSequencer().getNextId(ses));
		}
		return getId();
	}

	
	@Override
	public void copy(Object o) {
		OffsetType obj = (OffsetType) o;
		code = obj.getCode();
		unit = obj.getUnit();
		modified = obj.getModified();
	}
	

	@Override
	public ITable getPersistedRecord(Session ses, ITable obj) {
		String cls = obj.getClass().getSimpleName();
		OffsetType rec = (OffsetType) obj;
		ITable uniqueObj = null;
		List<ITable> results = null;
		// The unit id is concatenated into the HQL as a number while code is bound as a parameter;
		// for unit 2 the query reads FROM OffsetType WHERE code=:code AND unit.id=2.
		String sql = new StringBuilder("FROM ").append(cls).append(" WHERE ").append(
				"code=:code").append(" AND ")
									.append("unit.id=").append(rec.getUnit().getId())
									.toString();
		Transaction t = ses.beginTransaction();		
				
		try {
			
				results = ses.createQuery(sql).setParameter("code", rec.getCode()).list();
				// Committed before the empty check, so a miss returns null with the transaction
				// closed and the finally commit is skipped.
				t.commit();
				if (results == null || results.size() == 0)
					return null;	
		} catch (Exception ex) {
			t.rollback();
			throw ex;
		} finally {
			if (t.isActive())
				t.commit();
		}
		
		uniqueObj = results.get(0);
		return uniqueObj;
	}
	
	
	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// only the master node (0) sends
		if( MpiUtils.getNode() > 0 )
			return;
		else {
			try {
				// The receiver always reads a Unit first, so an empty Unit is sent when none is
				// set, which keeps the message sequence aligned.
				if (unit == null)
					new Unit().sendClassData();
				else
					unit.sendClassData();
				MpiUtils.sendLong(id);
				MpiUtils.sendString(code);
				MpiUtils.sendDate(modified);
				logger.debug("Offset type data sent to slave nodes.");
			} catch(Exception ex) {
				logger.error("Problems sending offset type data from node " + 
						MpiUtils.getNode() +
						" to slave nodes");
				throw ex;
			}
		}		

	}

	
	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// A fresh Unit consumes the unit fields before this record's id, code and modified are
			// read.
			unit = new Unit();
			unit.receiveClassData();
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch(Exception ex) {
			logger.error("Problems receiving offset type data into node " + 
						MpiUtils.getNode() +"\n" + ex);
			throw ex;
		}
		
		return this;
		
	}
	
	

	@Override
	public String toString() {
		return "OffsetType [id=" + id + ", unit=" + unit + ", code=" + code + ", modified=" + modified + "]";
	}


	@Override
	public String exportRecord() {
		String sep = ";";
		// Writes the unit's id rather than the unit; id 9, code DEPTH, unit 2 and a null modified
		// give 9;DEPTH;2;null, which replace turns into 9;DEPTH;2;.
		String record = new String(id + sep + Utils.trim(code) + sep + unit.getId() 
				+ sep + modified);
		return record.replace("null", "");
	}
	
	
	@Override
	public String exportTitle() {
		String sep = ";";
		return new String("id" + sep + "code" + sep + "unitid"  + sep + "modified");
	}	
	
	
	@Override
	public Long getId() {
		return id;
	}

	// Primitive overload; the Long overload below also accepts null.
	public void setId(long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public void setId(Long id) {
		this.id = id;
	}


}
