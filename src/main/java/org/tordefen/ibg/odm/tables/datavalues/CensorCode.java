/*
 * Defines an audited Hibernate entity for the censorcodes table in the observationreferences
 * catalog, holding a unique code, its text definition and a modification timestamp.
 * getPersistedRecord matches a record to a stored row by code, and createId draws an id from the
 * ODM sequencer only when none is set. sendClassData, on a node not above zero, sends the fields
 * to MPI nodes, and receiveClassData must read them back in the same order. exportTitle and
 * exportRecord give a matching semicolon-separated header and data row.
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
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "censorcodes", catalog = "observationreferences")
public class CensorCode implements ITable {

	private static final long serialVersionUID = 1128927130284091115L;
	@Id
	@Column(name = "objectid")
	protected Long id;
	@Column(name = "code", nullable = false, unique = true, length = 250)
	protected String code;
	@Column(columnDefinition = "text")
	protected String definition;
	@Column(nullable = true, columnDefinition = "TIMESTAMP WITH TIME ZONE")
	protected Date modified;

	public CensorCode(Long id, String code, String definition,
			Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.modified = modified;
	}

	public CensorCode() {
	}

	/**
	 * The id is not copied, so the new instance starts with a null id and createId will assign a
	 * fresh one.
	 */
	public CensorCode(CensorCode o) {
		this.copy(o);
	}
	
    /**
     * Throws ClassCastException when given anything other than a CensorCode; the receiver keeps
     * its own id.
     */
    @Override
	public void copy(Object o) {
		CensorCode other = (CensorCode) o;
		this.code = other.getCode();
		this.definition = other.getDefinition();
		this.modified = other.getModified();
	}

    @Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		CensorCode censorCode = (CensorCode) o;
		// The entity name comes from the argument's runtime class. Because code is unique, at most
		// one matching row is expected, and the first is returned.
		String hql = new StringBuilder("FROM ").append(tableClass)
				.append(" WHERE code=:code").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql)
					.setParameter("code", censorCode.getCode()).list();
			tx.commit();
			if (list == null || list.size() == 0) {
				return null;
			}

		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			if (tx.isActive()) {
				tx.commit();
			}
		}
		return list.get(0);

	}
    
    @Override
	public Long createId(Session session) {
		// An id of zero counts as unassigned, the same as null.
		if ((this.getId() == null || this.getId() == 0)) {
			this.setId(new ODMTableSequencer().getNextId(session));
		}
		return this.getId();
	}

    @Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// Only nodes numbered zero or below send; higher nodes return at once and are expected to
		// call receiveClassData.
		if (MpiUtils.getNode() > 0) {
			return;
		}
		try{
			// The send order of id, code, definition and modified must match the receive order in
			// receiveClassData.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			logger.debug("Qualifiers sent to slave nodes.");
			}catch(Exception e){
				logger.error("Problems sending qualifiers from node " + MpiUtils.getNode() + " to slave nodes");
				throw e;
		}
	}

    @Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try{
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
			return this;
		}catch(Exception e){
			logger.error("Problems receiving qualifiers into node " + MpiUtils.getNode() +  "\n"+e);
			throw e;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("CensorCode [id=").append(id).append(", code=")
				.append(code).append(", definition=").append(definition)
				.append(", modified=").append(modified).append("]").toString();
	}
	
	@Override
	public String exportRecord()
	{
		String separator=";";
		return new String(
				(new StringBuilder().append(id)
				.append(separator).append(Utils.trim(code))
				.append(separator).append(Utils.trim(definition))
				.append(separator).append(modified)
				).toString()).replace("null", "");
	}
	
	@Override
	public String exportTitle()
	{
		String separator=";";
		return new String(
				new StringBuilder().append("id").append(separator)
				.append("code").append(separator)
				.append("definition").append(separator)
				.append("modified").toString());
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

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
