/*
 * Maps a processing status, identified by both an abbreviation and a code, to the processingstati
 * table in observationreferences with Envers auditing. createId gives records ids from
 * ODMTableSequencer, and getPersistedRecord matches them against stored rows on code and
 * abbreviation. Records export as semicolon-separated lines; sendClassData broadcasts them from
 * node 0 and receiveClassData reads them back. The MPI order puts code before abbreviation while
 * the export puts abbreviation first, so each pair of methods must be changed together.
 */
package org.tordefen.ibg.odm.tables.datavalues;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.ValueType;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "processingstati", catalog="observationreferences")
public class ProcessingStatus implements ITable {
	private static final long serialVersionUID = 317579875729909932L;
	@Id
	@Column(name="objectid")
	protected Long id;		
	
	/**
	 * Short form, at most 50 characters, unique and required; exportTitle labels it shortdesc.
	 */
	@Column(length=50, unique=true, nullable=false)
	protected String abbreviation;
	
	@Column(name="code", length=250, unique=true, nullable=false)
	protected String code;
	
	@Column(columnDefinition="text")
	protected String definition;
	
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)
	protected Date modified;

	
	/**
	 * Parameter order is abbreviation then code, unlike the wire order in sendClassData.
	 */
	public ProcessingStatus(Long id, String abbreviation, String code, String definition, Date modified) {
		this.id = id;
		this.code = code;
		this.abbreviation = abbreviation;
		this.definition = definition;
		this.modified = modified;
	}
	
	
	public ProcessingStatus() {

	}

	
	public ProcessingStatus(ValueType statusToCopy) {
		copy(statusToCopy);
	}		

	
	/**
	 * Copies all fields except id, leaving the id as it was.
	 */
	@Override
	public void copy(Object o) {
		ProcessingStatus obj = (ProcessingStatus) o;
		abbreviation = obj.getAbbreviation();
		code = obj.getCode();
		definition = obj.getDefinition();
		modified = obj.getModified();
	}

	
	@Override
	public ITable getPersistedRecord(Session ses, ITable obj) {
		String cls = obj.getClass().getSimpleName();
		ProcessingStatus rec = (ProcessingStatus) obj;
		ITable uniqueObj = null;
		List<ITable> results = null;
		// Both keys must match; for this class the HQL is FROM ProcessingStatus WHERE code=:code
		// AND abbreviation=:abbreviation, with both values bound as parameters.
		String sql = new StringBuilder("FROM ").append(cls).append(" WHERE ").append(
				"code=:code").append(" AND ")
									.append("abbreviation=:abbreviation")
									.toString();
		Transaction t = ses.beginTransaction();	
		try {
				results = ses.createQuery(sql).setParameter("code", rec.getCode())
						.setParameter("abbreviation", rec.getAbbreviation()).list();
				// Commits before the empty check so a miss returns null with the transaction
				// closed; the finally commit runs only if it is still active.
				t.commit();
				if (results == null || results.size() == 0)
					return null;	
		} catch (Exception ex) {
			// Rolls back and rethrows the original exception unchanged.
			t.rollback();
			throw ex;
		} finally {
			if (t.isActive())
				t.commit();
		}
		
		// The first match is returned if more than one row has both keys.
		uniqueObj = results.get(0);
		return uniqueObj;
	}
	
	
	@Override
	public Long createId(Session ses) {
		// Only a null or 0 id is replaced; any other id is kept.
		if(getId() == null || getId() == 0) {
			setId(new ODMTableSequencer().getNextId(ses));
		}
		return getId();
	}
	
	
	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// only the master node (0) sends
		if( MpiUtils.getNode() > 0 )
			return;
		else {
			try {
				// Sent as id, code, abbreviation, definition, modified; receiveClassData must read
				// in this same order.
				MpiUtils.sendLong(id);
				MpiUtils.sendString(code);
				MpiUtils.sendString(abbreviation);
				MpiUtils.sendString(definition);	
				MpiUtils.sendDate(modified);
				logger.debug("Quality control levels sent to slave nodes.");
			} catch(Exception ex) {
				logger.error("Problems sending quality control levels from node " + 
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
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			abbreviation = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch(Exception ex) {
			logger.error("Problems receiving processing stati into node " + 
						MpiUtils.getNode() +"\n" + ex);
			throw ex;
		}
		
		return this;
		
	}
	
	@Override
	public String toString() {
		return "ProcessingStatus [id=" + id + ", abbreviation=" + abbreviation + ", code=" + code + ", definition="
				+ definition + ", modified=" + modified + "]";
	}


	@Override
	public String exportRecord() {
		String sep = ";";
		// Order is id, abbreviation, code, definition, modified, matching exportTitle; for example
		// 3;R;RAW;d;null becomes 3;R;RAW;d; once every null substring is removed.
		String record = new String(id + sep + Utils.trim(abbreviation) + sep + Utils.trim(code) 
			+ sep + Utils.trim(definition) + sep + modified);
		return record.replace("null", "");
	}
	
	
	@Override
	public String exportTitle() {
		String sep = ";";
		return new String("id" + sep + "shortdesc" + sep + "code"  + sep + "definition" + sep + "modified");
	}
	
	
	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	


}
