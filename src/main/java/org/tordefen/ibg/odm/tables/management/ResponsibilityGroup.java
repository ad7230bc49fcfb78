/*
 * Links one Responsibility, one Source and one SourceGroup in the audited responsibilitygroups
 * table, where each such triple may appear only once. All three links are required and loaded
 * lazily. For the MPI exchange, node 0 sends the source group, the source and the responsibility,
 * then its own id and modified date. Receivers rebuild three new linked objects in that same
 * order. getPersistedRecord finds the stored row by the three linked ids, and exportRecord writes
 * those ids rather than the linked rows' contents.
 */
package org.tordefen.ibg.odm.tables.management;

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

import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.envers.Audited;

/**
 * Links a responsibility to a source and a source group; each combination is unique.
 */
@Entity
@Audited
@Table(name = "responsibilitygroups", catalog = "importandpublish", uniqueConstraints = { @UniqueConstraint(columnNames = {
		"sourceid", "responsibilityid", "sourcegroupid" }) })
public class ResponsibilityGroup implements ITable {

	private static final long serialVersionUID = -4172088554602310133L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	// The link is required, and the SourceGroup is fetched lazily on first access, which needs an
	// open session unless it is already loaded. The source and responsibility links below follow
	// the same rules.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "sourcegroupid", nullable = false)
	protected SourceGroup sourceGroup;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "responsibilityid", nullable = false)
	protected Responsibility responsibility;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "sourceid", nullable = false)
	protected Source source;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	public ResponsibilityGroup() {
	}

	public ResponsibilityGroup(Long id, Responsibility responsibility, Source source, SourceGroup sourceGroup,
			Date modified) {
		this.id = id;
		this.responsibility = responsibility;
		this.source = source;
		this.sourceGroup = sourceGroup;
		this.modified = modified;
	}

	// The copy shares the linked objects with copyFrom and leaves id null.
	public ResponsibilityGroup(ResponsibilityGroup copyFrom) {
		copy(copyFrom);
	}

	@Override
	public void copy(Object obj) {
		// obj must be a ResponsibilityGroup. References are copied as they are and id is not
		// copied.
		ResponsibilityGroup r = (ResponsibilityGroup) obj;

		responsibility = r.getResponsibility();
		source = r.getSource();
		sourceGroup = r.getSourceGroup();
		modified = r.getModified();
	}

	@Override
	public ITable getPersistedRecord(Session session, ITable record) {
		String tableclass = record.getClass().getSimpleName();
		ResponsibilityGroup resp = (ResponsibilityGroup) record;
		// The HQL is built from the three ids of record, so all three links must be set. A null
		// link makes its getId call throw NullPointerException before any transaction starts.
		String hql = "FROM " + tableclass + " WHERE source.id=" + resp.getSource().getId() + " AND responsibility.id=" + resp.getResponsibility().getId() + " AND sourceGroup.id=" + resp.getSourceGroup().getId();

		List<ITable> list = null;
		Transaction tx = session.beginTransaction();

		try {
			list = session.createQuery(hql).list();
			tx.commit();

			if (list == null || list.size() == 0) {
				return null;
			}
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			// commit transaction if process wasn't committed
			// this can be necessary if an exception is thrown
			if (tx.isActive()) {
				tx.commit();
			}
		}

		// The unique constraint on the three ids means the list holds at most one row.
		return list.get(0);
	}

	@Override
	public Long createId(Session session) {
		if (getId() == null || getId() == 0L)
			setId(new ODMTableSequencer().getNextId(session));
		return getId();
	}

	@Override
	public void sendClassData() throws Exception {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		if (MpiUtils.getNode() > 0)
			return;

		try {
			// Missing links are replaced by blank objects, because receiveClassData reads all
			// three linked blocks unconditionally. The order source group, source, responsibility
			// must match it.
			if (sourceGroup == null) {
				new SourceGroup().sendClassData();
			} else
				sourceGroup.sendClassData();

			if (source == null) {
				new Source().sendClassData();
			} else
				source.sendClassData();
			if (responsibility == null) {
				new Responsibility().sendClassData();
			} else
				responsibility.sendClassData();
			// The object's own fields follow the three linked blocks.
			MpiUtils.sendLong(this.id);
			MpiUtils.sendDate(modified);

			logger.debug("Responsibility groups sent to slave nodes.");
		} catch (Exception e) {
			logger.error(
					"Problems sending responsibility group data from node " + MpiUtils.getNode() + " to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		try {
			// Each link is a new instance filled from the stream, not an object loaded through a
			// session.
			sourceGroup = new SourceGroup();
			sourceGroup.receiveClassData();
			source = new Source();
			source.receiveClassData();
			responsibility = new Responsibility();
			responsibility.receiveClassData();
			id = MpiUtils.receiveLong();
			modified = MpiUtils.receiveDate();
		} catch (Exception e) {
			logger.error(
					"Problems receiving responsibility group data into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}

		return this;
	}

	@Override
	public String toString() {
		return "ResponsibilityGroup [id=" + id + ", sourceGroup=" + sourceGroup + ", responsibility=" + responsibility
				+ ", source=" + source + ", modified=" + modified + "]";
	}

	@Override
	public String exportRecord() {
		String s = ";";

		// All three links must be non-null, or this line throws NullPointerException. The columns
		// are id, responsibilityid, sourceid, sourcegroupid and modified, matching exportTitle. A
		// null id or date becomes an empty column.
		return new String(this.id + s + this.responsibility.getId() + s + this.source.getId() + s
				+ this.sourceGroup.getId() + s + this.modified).replace("null", "");
	}

	@Override
	public String exportTitle() {
		String s = ";";

		return new String("id" + s + "responsibilityid" + s + "sourceid" + s + "sourcegroupid" + s + "modified");
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public SourceGroup getSourceGroup() {
		return sourceGroup;
	}

	public void setSourceGroup(SourceGroup sourceGroup) {
		this.sourceGroup = sourceGroup;
	}

	public Responsibility getResponsibility() {
		return responsibility;
	}

	public void setResponsibility(Responsibility responsibility) {
		this.responsibility = responsibility;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public Date getModified() {
		return this.modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
