/*
 * Persists a data source record: its identifying code and abbreviation, the organization, a
 * contact person with address, phone and email, an optional definition, link and citation,
 * internal and external account names, and a modified time. getPersistedRecord finds a stored row
 * by code and abbreviation inside its own transaction, and createId assigns an id from
 * ODMTableSequencer only once. sendClassData on the root MPI node and receiveClassData on the
 * others move all nineteen fields in one fixed order. exportTitle and exportRecord produce a
 * matching semicolon-separated header and line, and equals compares only the code.
 */
package org.tordefen.ibg.odm.tables.management;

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
 * Envers keeps a revision of each change. Code and abbreviation are each unique, so either one
 * alone identifies at most one row.
 */
@Audited
@Entity
@Table(name = "sources", catalog = "importandpublish")
public class Source implements ITable {

	private static final long	serialVersionUID	= 225252252553080382L;

	/**
	 * The key column objectid is not generated by the mapping; it comes from the full constructor,
	 * setId or createId.
	 */
	@Id
	@Column(name = "objectid")
	protected Long				id;

	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String			code;

	@Column(length = 50, unique = true, nullable = false)
	protected String			abbreviation;

	/**
	 * Organization and the other fields marked nullable = false map to NOT NULL columns, so they
	 * must be filled before a source is stored, even though they start as null.
	 */
	@Column(nullable = false)
	protected String			organization		= null;

	@Column(columnDefinition = "text")
	protected String			definition			= null;

	protected String			link				= null;

	@Column(nullable = false)
	protected String			surname				= null;

	@Column(nullable = false)
	protected String			firstname			= null;

	protected String			country				= null;

	protected String			administrativearea	= null;

	@Column(nullable = false)
	protected String			phone				= null;

	@Column(nullable = false)
	protected String			email				= null;

	@Column(nullable = false)
	protected String			address				= null;

	@Column(nullable = false)
	protected String			city				= null;

	@Column(nullable = false)
	protected String			zipcode				= null;

	protected String			citation			= null;

	protected String			internalaccountname	= null;

	protected String			externalaccountname	= null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date				modified;

	/**
	 * After id, the parameters are in alphabetical order with modified last, which differs from
	 * the field order. Callers pass arguments by position, so swapping code and country, for
	 * example, still compiles but stores each value in the wrong field.
	 */
	public Source(Long id, String abbreviation, String address, String administrativearea, String citation, String city, String code,
			String country, String definition, String email, String externalaccountname, String firstname,
			String internalaccountname, String link, String organization, String phone, String surname, String zipcode, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.abbreviation = abbreviation;
		this.organization = organization;
		this.definition = definition;
		this.link = link;
		this.surname = surname;
		this.firstname = firstname;
		this.country = country;
		this.administrativearea = administrativearea;
		this.phone = phone;
		this.email = email;
		this.address = address;
		this.city = city;
		this.zipcode = zipcode;
		this.citation = citation;
		this.internalaccountname = internalaccountname;
		this.externalaccountname = externalaccountname;
		this.modified = modified;
	}

	/**
	 * Hibernate needs a no-argument constructor to build loaded rows; every field starts null.
	 */
	public Source( ) {

	}

	/**
	 * Copies every field except id, so the new object needs createId or setId before it can be
	 * stored as a new row.
	 */
	public Source(Source o) {
		this.copy(o);
	}

	@Override
	public void copy(Object o) {
		// Throws ClassCastException for anything that is not a Source; this object's id is left
		// unchanged.
		Source other = (Source) o;
		this.code = other.getCode();

		this.definition = other.getDefinition();
		this.internalaccountname = other.getInternalaccountname();
		this.externalaccountname = other.getExternalaccountname();
		this.abbreviation = other.getAbbreviation();
		this.organization = other.getOrganization();
		this.link = other.getLink();
		this.surname = other.getSurname();
		this.firstname = other.getFirstname();
		this.country = other.getCountry();
		this.administrativearea = other.getAdministrativearea();
		this.phone = other.getPhone();
		this.email = other.getEmail();
		this.address = other.getAddress();
		this.city = other.getCity();
		this.zipcode = other.getZipcode();
		this.citation = other.getCitation();
		this.modified = other.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();

		Source record = (Source) o;
		// Code and abbreviation are bound as named parameters rather than written into the query
		// text; the entity name comes from the runtime class name.
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code AND abbreviation=:abbreviation")
				.toString();

		List<ITable> list = null;
		// The transaction is begun and committed here on the caller's session. A query failure
		// rolls it back and rethrows, and an empty result returns null. Otherwise the first match
		// is returned; the unique code makes it the only match.
		Transaction tx = session.beginTransaction();
		try {

			list = session.createQuery(hql).setParameter("code", record.getCode())
					.setParameter("abbreviation", record.getAbbreviation()).list();
			tx.commit();
			if ((list == null) || (list.size() == 0)) {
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
		// A null or 0 id is treated as unassigned and any other id is returned as it is, so
		// repeated calls draw only one sequence value.
		if ((this.getId() == null) || (this.getId() == 0)) {
			this.setId(new ODMTableSequencer().getNextId(session));
		}
		return this.getId();
	}

	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();

		// Only the root node sends; every other node returns at once and reads the same data
		// through receiveClassData.
		if (MpiUtils.getNode() > 0) {
			return;
		}
		try {
			// Nineteen values go out in this order: id, code, abbreviation, organization,
			// definition, link, surname, firstname, country, administrativearea, phone, email,
			// address, city, zipcode, citation, internalaccountname, externalaccountname,
			// modified.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(code);
			MpiUtils.sendString(abbreviation);
			MpiUtils.sendString(organization);
			MpiUtils.sendString(this.definition);
			MpiUtils.sendString(this.link);
			MpiUtils.sendString(this.surname);
			MpiUtils.sendString(this.firstname);
			MpiUtils.sendString(this.country);
			MpiUtils.sendString(this.administrativearea);
			MpiUtils.sendString(this.phone);
			MpiUtils.sendString(this.email);
			MpiUtils.sendString(this.address);
			MpiUtils.sendString(this.city);
			MpiUtils.sendString(this.zipcode);
			MpiUtils.sendString(this.citation);
			MpiUtils.sendString(this.internalaccountname);
			MpiUtils.sendString(this.externalaccountname);
			MpiUtils.sendDate(this.modified);
			logger.debug("Source sent to slave nodes.");
		} catch (Exception e) {
			// Logs the number of the node that failed and rethrows the original exception.
			logger.error(new StringBuilder("Problems sending sources from node ").append(MpiUtils.getNode()).append(
					" to slave nodes").toString());
			throw e;
		}

	}

	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();

		try {
			// Reads the values back in exactly the send order. Adding, removing or moving a field
			// on one side only would shift every later value into the wrong field.
			this.id = MpiUtils.receiveLong();
			this.code = MpiUtils.receiveString();
			this.abbreviation = MpiUtils.receiveString();
			this.organization = MpiUtils.receiveString();
			this.definition = MpiUtils.receiveString();
			this.link = MpiUtils.receiveString();
			this.surname = MpiUtils.receiveString();
			this.firstname = MpiUtils.receiveString();
			this.country = MpiUtils.receiveString();
			this.administrativearea = MpiUtils.receiveString();
			this.phone = MpiUtils.receiveString();
			this.email = MpiUtils.receiveString();
			this.address = MpiUtils.receiveString();
			this.city = MpiUtils.receiveString();
			this.zipcode = MpiUtils.receiveString();
			this.citation = MpiUtils.receiveString();
			this.internalaccountname = MpiUtils.receiveString();
			this.externalaccountname = MpiUtils.receiveString();
			this.modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error(new StringBuilder("Problems receiving sources into node ").append(MpiUtils.getNode()).append("\n").append(e)
					.toString());
			throw e;
		}
		// Returns this so that a new Source can be created and filled in one expression.
		return this;

	}

	@Override
	public String toString() {
		return "Source [id=" + this.id + ", code=" + this.code + ", abbreviation=" + this.abbreviation + ", organization="
				+ this.organization + ", definition=" + this.definition + ", link=" + this.link + ", surname=" + this.surname
				+ ", firstname=" + this.firstname + ", country=" + this.country + ", administrativearea=" + this.administrativearea
				+ ", phone=" + this.phone + ", email=" + this.email + ", address=" + this.address + ", city=" + this.city
				+ ", zipcode=" + this.zipcode + ", citation=" + this.citation + ", internalaccountname=" + this.internalaccountname
				+ ", externalaccountname=" + this.externalaccountname + ", modified=" + this.modified + "]";
	}

	/**
	 * Returns the source as a semicolon-separated export line
	 */
	@Override
	public String exportRecord( ) {
		// After id, the columns run alphabetically by field name with modified last, the same
		// order as exportTitle. Text fields pass through Utils.trim, while id and modified are
		// appended directly.
		String s = ";";
		String r = new String(this.id + s + Utils.trim(this.abbreviation) + s + Utils.trim(this.address) + s
				+ Utils.trim(this.administrativearea) + s + Utils.trim(this.citation) + s + Utils.trim(this.city) + s
				+ Utils.trim(this.code) + s + Utils.trim(this.country) + s + Utils.trim(this.definition) + s
				+ Utils.trim(this.email) + s + Utils.trim(this.externalaccountname) + s + Utils.trim(this.firstname) + s
				+ Utils.trim(this.internalaccountname) + s + Utils.trim(this.link) + s + Utils.trim(this.organization) + s
				+ Utils.trim(this.phone) + s + Utils.trim(this.surname) + s + Utils.trim(this.zipcode) + s + this.modified);
		// Each null that concatenation renders as text becomes an empty column; e.g. a null id
		// makes the line start with a semicolon.
		return r.replace("null", "");
	}

	/**
	 * Returns the title content
	 */
	@Override
	public String exportTitle( ) {
		String s = ";";

		// The labels mirror exportRecord's column order. The account columns are labelled
		// externalaccount and internalaccount rather than by their field names.
		return new String(new StringBuilder("id").append(s).append("abbreviation").append(s).append("address").append(s).append(
				"administrativearea").append(s).append("citation").append(s).append("city").append(s).append("code").append(s).append(
				"country").append(s).append("definition").append(s).append("email").append(s).append("externalaccount").append(s)
				.append("firstname").append(s).append("internalaccount").append(s).append("link").append(s).append("organization")
				.append(s).append("phone").append(s).append("surname").append(s).append("zipcode").append(s).append("modified")
				.toString());
	}

	@Override
	public Long getId( ) {
		return this.id;
	}

	/**
	 * An id set here that is neither null nor 0 is kept by createId instead of a new one being
	 * drawn.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public String getOrganization( ) {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getDefinition( ) {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getLink( ) {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getSurname( ) {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getFirstname( ) {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getCountry( ) {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getAdministrativearea( ) {
		return administrativearea;
	}

	public void setAdministrativearea(String administrativearea) {
		this.administrativearea = administrativearea;
	}

	public String getPhone( ) {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail( ) {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress( ) {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity( ) {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZipcode( ) {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCitation( ) {
		return citation;
	}

	public void setCitation(String citation) {
		this.citation = citation;
	}

	public String getCode( ) {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public boolean equals(Object obj) {
		// Two sources are equal when their codes are equal, whatever their ids or other fields; a
		// null or non-Source argument gives false.
		if (obj != null) {
			if (obj instanceof Source) {
				return ((Source) obj).getCode().equals(this.code);
			}
		}
		return false;
	}

	public String getAbbreviation( ) {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	/**
	 * @return the internalaccountname
	 */
	public String getInternalaccountname( ) {
		return internalaccountname;
	}

	/**
	 * @param internalaccountname
	 *            the internalaccountname to set
	 */
	public void setInternalaccountname(String internalaccountname) {
		this.internalaccountname = internalaccountname;
	}

	/**
	 * @return the externalaccountname
	 */
	public String getExternalaccountname( ) {
		return externalaccountname;
	}

	/**
	 * @param externalaccountname
	 *            the externalaccountname to set
	 */
	public void setExternalaccountname(String externalaccountname) {
		this.externalaccountname = externalaccountname;
	}

	public Date getModified( ) {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
