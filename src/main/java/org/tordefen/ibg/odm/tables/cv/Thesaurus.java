/*
 * Supplies the ITable operations for the Envers-audited thesaurus entity: lookup, id assignment,
 * export and MPI transfer of its six fields. getPersistedRecord finds a stored row by code alone,
 * inside a transaction it begins and commits itself. createId takes a key from ODMTableSequencer
 * only when the id is null or 0. sendClassData on node 0 and receiveClassData on other nodes move
 * id, code, definition, link, organisation and modified in that order. exportTitle and
 * exportRecord produce a matching semicolon-separated header and row.
 */
package org.tordefen.ibg.odm.tables.cv;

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

/**
 * Controlled vocabulary table of thesauri, the sources of definitions.
 */
@Entity
@Audited
@Table(name = "thesauri", catalog = "cv")
public class Thesaurus implements ITable {

	private static final long serialVersionUID = -6597111394892750505L;

	/**
	 * Primary key in column objectid, with no generator annotation; createId, a constructor or
	 * setId supplies the value.
	 */
	@Id
	@Column(name = "objectid")
	protected Long id;

	/**
	 * Unique and non-null, and the only field that getPersistedRecord matches on.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code = null;
	
	@Column(columnDefinition="text")
	protected String definition = null;
	
	/**
	 * Has no column annotation, so it is mapped with JPA defaults rather than as a text column.
	 */
	protected String link = null; 
	
	@Column(columnDefinition="text")
	protected String organisation = null;
	
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public Thesaurus() {}
	
	public Thesaurus(Long id, String code, String definition, String link, String organisation, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.link = link;
		this.organisation = organisation;
		this.modified = modified;
	}
	
	/**
	 * Should be called to create a thesaurus object as a copy from another one.
	 * @param o the object to copy from
	 */
	public Thesaurus(Thesaurus o) {
		// Delegates to copy, which leaves id null.
		copy(o);
	}
	
	
	@Override
	public void copy(Object o) {
		// Throws ClassCastException for any other type; all fields except id are taken from the
		// argument.
		Thesaurus a = (Thesaurus) o;
		code = a.getCode();
		definition = a.getDefinition();
		organisation = a.getOrganisation();
		link = a.getLink();
		modified = a.getModified();
	}

	
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		Thesaurus s = (Thesaurus) o;
		
		// The entity name in the query comes from the runtime class of o, and only code is
		// compared.
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql)
					.setParameter("code", s.getCode())
					.list();
			// Committed before the empty check, so a null return leaves no open transaction.
			tx.commit();
			if (list == null || list.size() == 0) {
				return null;
			}
		}
		catch (Exception e) {
			// Rolls back and rethrows, so no partial result is returned.
			tx.rollback();
			throw e;
		} finally {
			// Commits only if the transaction is still active after the try or catch.
			if (tx.isActive()) tx.commit();
		}
		
		return list.get(0);				
	}
	
	@Override
	public Long createId(Session session) {
		// Null or 0 counts as unset; any other id is returned unchanged.
		if (getId() == null || getId() == 0) {
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}
	
	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// Only node 0 sends; higher-numbered nodes return at once.
		if (MpiUtils.getNode() > 0) 
			return;		
		try {
			// The order is id, code, definition, link, organisation, modified, and
			// receiveClassData reads it back field for field.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(definition);
			MpiUtils.sendString(link);
			MpiUtils.sendString(organisation);
			MpiUtils.sendDate(modified);
			logger.debug("Method data sent to slave nodes.");
		} catch (Exception e) {
			logger.error(new StringBuilder("Problems sending logger file type data from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
			throw e;
		}

	}
	
	@Override 
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// Overwrites all six fields, id included, in the order sendClassData writes them, then
			// returns this object.
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			link = MpiUtils.receiveString();
			organisation = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error(new StringBuilder("Problems receiving method data into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
			throw e;
		}
		return this;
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
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getOrganisation() {
		return organisation;
	}
	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}
	@Override
	public String toString() {
		return new StringBuilder("Thesaurus [id=")
		.append(id)
		.append(", code=")
		.append(code)
		.append(", definition=")
		.append(definition)
		.append(", link=")
		.append(link)
		.append(", organisation=")
		.append(organisation)
		.append(", modified=")
		.append(modified).append("]")
		.toString();
	}
	
	@Override
	public String exportRecord() {
		// A null id or date is appended as the text null, which the replace then removes. For
		// example, id 2 with no modified date gives six columns, the last one empty.
		String s = ";";
		return new String( new StringBuilder()
				.append(id).append(s)
				.append(Utils.trim(code)).append(s)
				.append(Utils.trim(definition)).append(s)
				.append(Utils.trim(link)).append(s)
				.append(Utils.trim(organisation)).append(s)
				.append(modified).toString())
				.replace("null", "");

	}
	
	
	@Override
	public String exportTitle() {
		// Header names in the order exportRecord writes its six values.
		String s = ";";
		return new String( new StringBuilder()
				.append("id").append(s)
				.append("code").append(s)
				.append("definition").append(s)
				.append("link").append(s)
				.append("organization").append(s)
				.append("modified")
				.toString());

	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
