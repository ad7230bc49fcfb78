package org.tordefen.ibg.odm.tables.importing;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

/**
 * Audited entity holding import filter limits. Code is unique and required. Every limit field is
 * nullable and starts null.
 */
@Audited
@Entity
@Table (name="importandpublish.filter")
public class Filter implements ITable {
	
	// Changing this value makes Filter objects serialized under the old value unreadable by this
	// class.
	private static final long serialVersionUID = 1817132630700854134L;
	
	/**
	 * Unique identifier for the table
	 */
	@Id
	@Column (name="objectid")
	protected Long    id;

	/**
	 * Unique code identifying the Filter
	 */
	@Column (name="code", length=250, unique=true, nullable=false)
	protected String  code;
	
	// Required and at most 50 characters.
	@Column (name="filterclass", length=50, nullable=false)
	protected String  filterclass;
	
	/**
	 * V: Definition description of the filter.
	 */
	@Column(columnDefinition="text")
	protected		String		definition;
	
	/**
	 * Minimum import value
	 */
	protected		Double		importminvalue = null;
	
	/**
	 * Maximum import value
	 */
	protected		Double		importmaxvalue = null;
	
	/**
	 * Minimum plausible value
	 */
	protected		Double		plausibleminvalue = null;
	
	/**
	 * Maximum plausible value
	 */
	protected		Double		plausiblemaxvalue = null;
	
	/**
	 * Number of hours for two consecutive values to be considered unchanged
	 */
	protected		Integer		unchangedhours= null;
	
	/**
	 * Maximum number of minutes permitted between two consecutive values
	 */
	protected		Integer		maxtimediffmin = null;
	
	/**
	 * Maximum difference between two consecutive gradients to flag a peak
	 */
	protected		Double		maxpeakgradientdiff = null;
	
	/**
	 * Positive peak gradient per minute
	 */
	protected		Double		positivepeakgradientpermin = null;
	
	/**
	 * Negative peak gradient per minute
	 */
	protected		Double		negativepeakgradientpermin = null;
	
	/**
	 * Positive gradient per minute
	 */
	protected		Double		positivegradientpermin = null;
	
	/**
	 * Negative gradient per minute
	 */
	protected		Double		negativegradientpermin = null;
	
	/**
	 * V: Date value was modified.
	 */
	@Column(columnDefinition="TIMESTAMP WITH TIME ZONE", nullable=true)
	protected	Date		modified; // Last date modified.

	// Parameters come in alphabetical order, not field order. Many share the type Double, so
	// swapped arguments still compile and silently land in the wrong field.
	public Filter(Long id, String code, String definition, String filterclass, Double importmaxvalue,
			Double importminvalue, Double maxpeakgradientdiff, Integer maxtimediffmin, Double negativegradientpermin,
			Double negativepeakgradientpermin, Double plausiblemaxvalue, Double plausibleminvalue,
			Double positivegradientpermin, Double positivepeakgradientpermin, Integer unchangedhours, Date modified) {
		super();
		this.id = id;
		this.code = code;
		this.filterclass = filterclass;
		this.definition = definition;
		this.importminvalue = importminvalue;
		this.importmaxvalue = importmaxvalue;
		this.plausibleminvalue = plausibleminvalue;
		this.plausiblemaxvalue = plausiblemaxvalue;
		this.unchangedhours = unchangedhours;
		this.maxtimediffmin = maxtimediffmin;
		this.maxpeakgradientdiff = maxpeakgradientdiff;
		this.positivegradientpermin = positivegradientpermin;
		this.negativegradientpermin = negativegradientpermin;
		this.positivepeakgradientpermin = positivepeakgradientpermin;
		this.negativegradientpermin = negativegradientpermin;
		this.negativepeakgradientpermin = negativepeakgradientpermin;
		this.modified = modified;
	}

	public Filter() {
		super();
	}
	
	// The id is not copied, so the new object starts with a null id.
	public Filter (Filter o) {
		super();
		copy(o);
	}

	@Override
	public void copy(Object o) {
		// Throws ClassCastException if o is not a Filter. Copies every field except id.
		Filter a = (Filter)o;
		this.code = a.getCode();
		this.filterclass = a.getFilterclass();
		this.definition = a.getDefinition();
		this.importminvalue = a.getImportminvalue();
		this.importmaxvalue = a.getImportmaxvalue();
		this.plausibleminvalue = a.getPlausibleminvalue();
		this.plausiblemaxvalue = a.getPlausiblemaxvalue();
		this.unchangedhours = a.getUnchangedhours();
		this.maxtimediffmin = a.getMaxtimediffmin();
		this.maxpeakgradientdiff = a.getMaxpeakgradientdiff();
		this.positivegradientpermin = a.getPositivegradientpermin();
		this.negativegradientpermin = a.getNegativegradientpermin();
		this.positivepeakgradientpermin = a.getPositivepeakgradientpermin();
		this.negativepeakgradientpermin = a.getNegativepeakgradientpermin();
		this.modified = a.getModified();
	}

	// Finds the stored row with the same code as o. Code is unique, so at most one row matches.
	// The entity name is the runtime simple class name of o. Runs in its own transaction on the
	// given session and returns null when nothing matches. A failing query is rolled back and the
	// exception rethrown.
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		String tableClass = o.getClass().getSimpleName();
		Filter s = (Filter)o;
		String hql = new StringBuilder("FROM ").append(tableClass).append(" WHERE code=:code").toString();
		List<ITable> list = null;
		Transaction tx = session.beginTransaction();
		try {

			list = session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
			if (list==null || list.size()==0) 
				return null;
		}
		catch (Exception e) {
			tx.rollback();
			throw e;
		}
		finally {
			// Commits only if the transaction is still open; after a rollback it is no longer
			// active.
			if (tx.isActive())
				tx.commit();
		}
		return list.get(0);
	}

	// Returns max(id)+1 over all rows of this entity, or 1 for an empty table. With ids 4 and 9
	// stored, the result is 10. The value is only returned; this record's id is not set here.
	@Override
	public Long createId (Session session) {
		String hql = new StringBuilder("SELECT max(id) from ").append(this.getClass().getSimpleName()).toString();
		List<Long> list = session.createQuery(hql).list();
		// max(id) yields null on an empty table
		if (list==null || list.size()==0 || list.get(0)==null)
			return 1L;
		else
			return list.get(0)+1L;
	}

	// Columns follow exportTitle, which differs from the order used by sendClassData. Every "null"
	// text is removed, so an unset limit leaves an empty field: "...;null;12.5;..." becomes
	// "...;;12.5;...".
	@Override
	public String exportRecord() {
		String s = ";";
		return new String(this.id+s+Utils.trim(this.code)+s+Utils.trim(this.definition)+s+Utils.trim(this.filterclass)+s+this.importmaxvalue+s+this.importminvalue+s+
				this.maxpeakgradientdiff+s+this.maxtimediffmin+s+this.negativegradientpermin+s+this.negativepeakgradientpermin+s+
				this.plausiblemaxvalue+s+this.plausibleminvalue+s+this.positivegradientpermin+s+this.positivepeakgradientpermin+s+this.unchangedhours+s+
				this.modified).replace("null", "");
	}

	// Header for exportRecord. Both must list the same 16 columns in the same order.
	@Override
	public String exportTitle() {
		String s = ";";
		return new String("id"+s+"code"+s+"definition"+s+"filterclass"+s+"importmaxvalue"+s+"importminvalue"+s+
				"maxpeakgradientdiff"+s+"maxtimediffmin"+s+"negativegradientpermin"+s+"negativepeakgradientpermin"+s+
				"plausiblemaxvalue"+s+"plausibleminvalue"+s+"positivegradientpermin"+s+"positivepeakgradientpermin"+s+
				"unchangedHours"+s+"modified");
	}

	// Sends 16 values in a fixed order: id, code, definition, filterclass, the eight limit and
	// gradient doubles, the two integers, maxpeakgradientdiff, then modified. receiveClassData
	// must read the same types in the same sequence, or every later value is misread.
	@Override
	public void sendClassData() throws Exception {
		// Long must be sent first.
		MpiUtils.sendLong(this.id);
		
		// String must be sent next.
		MpiUtils.sendString(this.code);
		
		// String must be sent next.
		MpiUtils.sendString(this.definition);
		
		// String must be sent next.
		MpiUtils.sendString(this.filterclass);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.importmaxvalue);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.importminvalue);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.plausiblemaxvalue);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.plausibleminvalue);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.positivegradientpermin);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.negativegradientpermin);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.positivepeakgradientpermin);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.negativepeakgradientpermin);
		
		// Integer must be sent next.
		MpiUtils.sendInteger(this.unchangedhours);
		
		// Integer must be sent next.
		MpiUtils.sendInteger(this.maxtimediffmin);
		
		// Double must be sent next.
		MpiUtils.sendDouble(this.maxpeakgradientdiff);
		
		// Date must be sent last.
		MpiUtils.sendDate(this.modified);
	}

	// Mirrors sendClassData one to one. A field added to one must go at the same position in the
	// other.
	@Override
	public Object receiveClassData() throws Exception {
		// Long must be received first.
		this.id = MpiUtils.receiveLong();
		
		// String must be received next.
		this.code = MpiUtils.receiveString();
		
		// String must be received next.
		this.definition = MpiUtils.receiveString();
		
		// String must be received next.
		this.filterclass = MpiUtils.receiveString();
		
		// Double must be received next.
		this.importmaxvalue = MpiUtils.receiveDouble();
		
		// Double must be received next.
		this.importminvalue = MpiUtils.receiveDouble();
		
		// Double must be received next.
		this.plausiblemaxvalue = MpiUtils.receiveDouble();
		
		// Double must be received next.
		this.plausibleminvalue = MpiUtils.receiveDouble();
		
		// Double must be received next.
		this.positivegradientpermin = MpiUtils.receiveDouble();
		
		// Double must be received next.
		this.negativegradientpermin = MpiUtils.receiveDouble();
		
		// Double must be received next.
		this.positivepeakgradientpermin = MpiUtils.receiveDouble();
		
		// Double must be received next.
		this.negativepeakgradientpermin = MpiUtils.receiveDouble();
		
		// Integer must be received next.
		this.unchangedhours = MpiUtils.receiveInteger();
		
		// Integer must be received next.
		this.maxtimediffmin = MpiUtils.receiveInteger();
		
		// Double must be received next.
		this.maxpeakgradientdiff = MpiUtils.receiveDouble();
		
		// Date must be received last.
		this.modified = MpiUtils.receiveDate();
		
		// Returns this object, now filled with the received values.
		return this;
	}

	@Override
	public String toString() {
		return "Filter [id=" + id + ", code=" + code + ", filterclass=" + filterclass + ", definition=" + definition
				+ ", importminvalue=" + importminvalue + ", importmaxvalue=" + importmaxvalue + ", plausibleminvalue="
				+ plausibleminvalue + ", plausiblemaxvalue=" + plausiblemaxvalue + ", unchangedhours=" + unchangedhours
				+ ", maxtimediffmin=" + maxtimediffmin + ", maxpeakgradientdiff=" + maxpeakgradientdiff
				+ ", positivepeakgradientpermin=" + positivepeakgradientpermin + ", negativepeakgradientpermin=" + negativepeakgradientpermin
				+ ", positivegradientpermin=" + positivegradientpermin + ", negativegradientpermin=" + negativegradientpermin
				+ ", modified=" + modified + "]";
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

	public String getFilterclass() {
		return filterclass;
	}

	public void setFilterclass(String filterclass) {
		this.filterclass = filterclass;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public Double getImportminvalue() {
		return importminvalue;
	}

	public void setImportminvalue(Double importminvalue) {
		this.importminvalue = importminvalue;
	}

	public Double getImportmaxvalue() {
		return importmaxvalue;
	}

	public void setImportmaxvalue(Double importmaxvalue) {
		this.importmaxvalue = importmaxvalue;
	}

	public Double getPlausibleminvalue() {
		return plausibleminvalue;
	}

	public void setPlausibleminvalue(Double plausibleminvalue) {
		this.plausibleminvalue = plausibleminvalue;
	}

	public Double getPlausiblemaxvalue() {
		return plausiblemaxvalue;
	}

	public void setPlausiblemaxvalue(Double plausiblemaxvalue) {
		this.plausiblemaxvalue = plausiblemaxvalue;
	}

	public Integer getUnchangedhours() {
		return unchangedhours;
	}

	public void setUnchangedhours(Integer unchangedhours) {
		this.unchangedhours = unchangedhours;
	}

	public Integer getMaxtimediffmin() {
		return maxtimediffmin;
	}

	public void setMaxtimediffmin(Integer maxtimediffmin) {
		this.maxtimediffmin = maxtimediffmin;
	}

	public Double getPositivegradientpermin() {
		return positivegradientpermin;
	}

	public void setPositivegradientpermin(Double positivegradientpermin) {
		this.positivegradientpermin = positivegradientpermin;
	}

	public Double getNegativegradientpermin() {
		return negativegradientpermin;
	}

	public void setNegativegradientpermin(Double negativegradientpermin) {
		this.negativegradientpermin = negativegradientpermin;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public Double getMaxpeakgradientdiff() {
		return maxpeakgradientdiff;
	}

	public void setMaxpeakgradientdiff(Double maxpeakgradientdiff) {
		this.maxpeakgradientdiff = maxpeakgradientdiff;
	}

	public Double getPositivepeakgradientpermin() {
		return positivepeakgradientpermin;
	}

	public void setPositivepeakgradientpermin(Double positivepeakgradientpermin) {
		this.positivepeakgradientpermin = positivepeakgradientpermin;
	}

	public Double getNegativepeakgradientpermin() {
		return negativepeakgradientpermin;
	}

	public void setNegativepeakgradientpermin(Double negativepeakgradientpermin) {
		this.negativepeakgradientpermin = negativepeakgradientpermin;
	}
}
