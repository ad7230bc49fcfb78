/*
 * Maps one row of the cv.physicalproperties table as a Hibernate entity with Envers auditing and
 * supplies the ITable operations for it. getPersistedRecord looks for a stored row with the same
 * code and abbreviation, inside a transaction it opens itself. createId draws a new key from
 * ODMTableSequencer only while the id is unset. On node 0 sendClassData writes the five fields in
 * a fixed order, and receiveClassData reads them back in that order on other nodes, so the two
 * methods must change together. exportTitle and exportRecord produce a header and a row with the
 * same semicolon-separated column order.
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

@Entity
@Audited
@Table(name = "physicalproperties", catalog = "cv")
public class PhysicalProperty implements ITable {

	private static final long serialVersionUID = -250675338106083392L;

	/**
	 * Primary key in column objectid. It has no generated-value annotation, so its value comes
	 * from createId, a constructor, setId or receiveClassData.
	 */
	@Id
	@Column(name = "objectid")
	protected Long id;
	
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code;
	
	/**
	 * Like code, abbreviation is declared unique and non-null, and getPersistedRecord matches on
	 * the two with plain equality.
	 */
	@Column(length = 50, unique = true, nullable = false)
	protected String abbreviation;
	
	@Column(columnDefinition = "text")
	protected String definition;
	
	/**
	 * May be null; a null date exports as an empty column.
	 */
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;
	
	
	public PhysicalProperty(Long id, String abbreviation, String code, String definition, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.abbreviation = abbreviation;
		this.definition = definition;
		this.modified = modified;
	}
	
	/**
	 * Dummy constructor required by Hibernate.
	 */
	public PhysicalProperty() {

	}
	
	/**
	 * Should be called to create a physical property object as a copy from another one.
	 * @param o the object to copy from
	 */
	public PhysicalProperty(PhysicalProperty o) {
		// Goes through copy, which does not copy id, so the new object starts with a null id.
		copy(o);
	}
	
	@Override
	public void copy(Object o) {
		// Throws ClassCastException when o is not a PhysicalProperty.
		PhysicalProperty a = (PhysicalProperty) o;
		abbreviation = a.getAbbreviation();
		code = a.getCode();
		definition = a.getDefinition();
		modified = a.getModified();
	}
	
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		// The HQL entity name is taken from the runtime class of o, not of this object.
		String tableClass = o.getClass().getSimpleName();
		PhysicalProperty s = (PhysicalProperty) o;

		String hql = new StringBuilder("FROM ").append(tableClass)
				.append(" WHERE code=:code AND abbreviation=:abbreviation").toString();
		List<ITable> list = null;
		// The query runs in a transaction begun here and committed before the result is examined.
		Transaction tx = session.beginTransaction();
		try {
			list = session.createQuery(hql)
					.setParameter("code", s.getCode())
					.setParameter("abbreviation", s.getAbbreviation())
					.list();
			tx.commit();
			// No matching row gives null.
			if (list == null || list.size() == 0) {
				return null;
			}
		}
		catch (Exception e) {
			// Rolls back and rethrows, so a failed query never yields a result.
			tx.rollback();
			throw e;
		} finally {
			// Commits only if the transaction is still open after the commit or rollback above.
			if (tx.isActive()) tx.commit();
		}

		// At least one row matched here; the first one in query order is returned.
		return list.get(0);				
	}

	@Override
	public Long createId(Session session) {
		// Null or 0 both count as unset; any other id is kept, so repeated calls return the same
		// value.
		if (getId() == null || getId() == 0) {
			setId(new ODMTableSequencer().getNextId(session));
		}
		return getId();
	}
	
	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		// Only node 0 sends; any node with a higher number returns without sending anything.
		if (MpiUtils.getNode() > 0) 
			return;		
		try {
			// The order is id, code, abbreviation, definition, modified, and it must match
			// receiveClassData field for field.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(abbreviation);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			logger.debug("Data type data sent to slave nodes.");
		} catch (Exception e) {
			logger.error(new StringBuilder("Problems sending physical propoerties data from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
			throw e;
		}

	}

	@Override 
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			// Reads in the order sendClassData writes, overwriting every field, id included, and
			// returns this same object.
			id = MpiUtils.receiveLong();
			code = MpiUtils.receiveString();
			abbreviation = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error(new StringBuilder("Problems receiving physical properties data into node ").append(MpiUtils.getNode()).append("\n").append(e).toString());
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



	@Override
	public String toString() {
		return new StringBuilder("PhysicalProperty [id=")
				.append(id)
				.append(", code=")
				.append(code)
				.append(", abbreviation=")
				.append(abbreviation)
				.append(", definition=")
				.append(definition)
				.append(", modified=")
				.append(modified).append("]")
				.toString();
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
	
	
	@Override
	public String exportRecord() {
		// StringBuilder writes a null id or date as the text null, and the final replace removes
		// it. For example, id 7 with no modified date gives a row that ends in a separator with
		// nothing after it.
		String s = ";";
		return new String( new StringBuilder()
				.append(id).append(s)
				.append(Utils.trim(abbreviation)).append(s)
				.append(Utils.trim(code)).append(s)
				.append(Utils.trim(definition)).append(s)
				.append(modified).toString())
				.replace("null", "");
	}


	@Override
	public String exportTitle() {
		// Column names in the same order that exportRecord writes the values.
		String s = ";";
		return new String( new StringBuilder()
				.append("id").append(s)
				.append("abbreviation").append(s)
				.append("code").append(s)
				.append("definition").append(s)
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
