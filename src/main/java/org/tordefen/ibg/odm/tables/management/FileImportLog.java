/*
 * Records the import of one data file: its name, modification time, the number of rows in the file
 * and of datasets imported, the first and last dataset timestamps, a status code, and an optional
 * logger. It is stored in the audited fileimportlog table. sendClassData on MPI node 0 streams the
 * logger first and then the record's own fields in a fixed order. receiveClassData on the other
 * nodes reads them back in the same order, so the two methods must always change together.
 * exportRecord and exportTitle produce matching semicolon-separated lines, createId draws ids from
 * FileImportSequencer, and getPersistedRecord fetches the stored row that has the same id.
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

import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.sequences.FileImportSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.loggers.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "fileimportlog", catalog = "importandpublish")
public class FileImportLog implements ITable {

	private static final long serialVersionUID = 7715321085827835331L;

	@Id
	@Column(name = "objectid")
	protected Long id;

	protected String filename = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE")
	protected Date modified = null;

	protected Integer filedatarows;

	protected Integer importeddatasets;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value = { CascadeType.MERGE })
	@JoinColumn(name = "loggerid", nullable = true)
	protected Logger logger = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE")
	protected Date firstdatasettimestamp = null;

	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE")
	protected Date lastdatasettimestamp = null;

	@Column(length = 10)
	protected String status = null;

	public FileImportLog() {
	}

	/**
	 * The copy leaves id unset, so the new record's id stays null until createId or setId assigns
	 * one.
	 */
	public FileImportLog(FileImportLog record) {
		copy(record);
	}

	public FileImportLog(Long id, Date modified, Integer filedatarows, String filename, Date firstdatasettimestamp,
			Integer importeddatasets, Date lastdatasettimestamp, Logger logger, String status) {
		this.id = id;
		this.filename = filename;
		this.modified = modified;
		this.filedatarows = filedatarows;
		this.importeddatasets = importeddatasets;
		this.logger = logger;
		this.firstdatasettimestamp = firstdatasettimestamp;
		this.lastdatasettimestamp = lastdatasettimestamp;
		this.status = status;
	}

	@Override
	public void copy(Object record) {
		// record must be a FileImportLog, or this cast throws ClassCastException. Every field
		// except id is taken over, and the logger reference is shared rather than duplicated.
		FileImportLog r = (FileImportLog) record;

		filename = r.getFilename();
		modified = r.getmodified();
		filedatarows = r.getFiledatarows();
		importeddatasets = r.getImporteddatasets();
		logger = r.getLogger();
		firstdatasettimestamp = r.getFirstdatasettimestamp();
		lastdatasettimestamp = r.getLastdatasettimestamp();
		status = r.getStatus();
	}

	@Override
	public Long createId(org.hibernate.Session session) {
		// A null or 0 id counts as unassigned and gets the next value from FileImportSequencer.
		// Any other id is kept, so repeated calls return the same value.
		if (getId() == null || getId() == 0L)
			setId(new FileImportSequencer().getNextId(session));
		return getId();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Date getmodified() {
		return modified;
	}

	public void setmodified(Date timestamp) {
		this.modified = timestamp;
	}

	public Date getFirstdatasettimestamp() {
		return firstdatasettimestamp;
	}

	public void setFirstdatasettimestamp(Date firstdatasettimestamp) {
		this.firstdatasettimestamp = firstdatasettimestamp;
	}

	public Date getLastdatasettimestamp() {
		return lastdatasettimestamp;
	}

	public void setLastdatasettimestamp(Date lastdatasettimestamp) {
		this.lastdatasettimestamp = lastdatasettimestamp;
	}

	public Integer getFiledatarows() {
		return filedatarows;
	}

	public void setFiledatarows(Integer filedatarows) {
		this.filedatarows = filedatarows;
	}

	public Integer getImporteddatasets() {
		return importeddatasets;
	}

	public void setImporteddatasets(Integer importeddatasets) {
		this.importeddatasets = importeddatasets;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void sendClassData() throws Exception {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		// Only node 0 sends. On any other node this returns at once without using the MPI channel.
		if (MpiUtils.getNode() > 0)
			return;

		try {
			// When there is no logger, a blank Logger is sent in its place. receiveClassData
			// always reads a logger block first, and this keeps the stream aligned.
			if (this.logger == null) {
				new Logger().sendClassData();
			} else
				this.logger.sendClassData();
			// These writes must match the reads in receiveClassData one for one: id, filename,
			// modified, row count, imported datasets, first and last timestamps, status.
			MpiUtils.sendLong(id);
			MpiUtils.sendString(filename);
			MpiUtils.sendDate(modified);
			MpiUtils.sendInteger(filedatarows);
			MpiUtils.sendInteger(importeddatasets);
			MpiUtils.sendDate(firstdatasettimestamp);
			MpiUtils.sendDate(lastdatasettimestamp);
			MpiUtils.sendString(status);

			logger.debug("file import log data sent to slave nodes.");
		} catch (Exception e) {
			logger.error("Problems sending file import log data from node " + MpiUtils.getNode()
					+ " to slave nodes");
			throw e;
		}
	}

	@Override
	public Object receiveClassData() throws Exception {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		try {
			// Any existing logger is replaced by a new one filled from the stream, and all other
			// fields are then overwritten. The same object is returned.
			this.logger = new Logger();
			this.logger.receiveClassData();
			id = MpiUtils.receiveLong();
			filename = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
			filedatarows = MpiUtils.receiveInteger();
			importeddatasets = MpiUtils.receiveInteger();
			firstdatasettimestamp = MpiUtils.receiveDate();
			lastdatasettimestamp = MpiUtils.receiveDate();
			this.status = MpiUtils.receiveString();
			return this;
		} catch (Exception e) {
			logger.error("Problems receiving categories into node " + MpiUtils.getNode() + "\n" + e);
			throw e;
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "FileImportLog [id=" + id + ", filename=" + filename + ", modified=" + modified + ", filedatarows="
				+ filedatarows + ", importeddatasets=" + importeddatasets + ", logger=" + logger
				+ ", firstdatasettimestamp=" + firstdatasettimestamp + ", lastdatasettimestamp="
				+ lastdatasettimestamp + ", status=" + status + "]";
	}

	@Override
	public String exportRecord() {
		String sep = ";";
		Long log = null;

		try {
			// A null logger makes getId throw here. The catch leaves log null, so the loggerid
			// column comes out empty.
			log = logger.getId();
		} catch (Exception e) {
		}

		// Columns follow exportTitle, and each null becomes an empty column. For example, id 5
		// with only filename a.csv set gives "5;;;a.csv;;;;;". Dates are written with
		// Date.toString.
		return new String(id + sep + modified + sep + filedatarows + sep + filename + sep + firstdatasettimestamp + sep + importeddatasets + sep + lastdatasettimestamp + sep + log + sep + status).replace("null", "");
	}

	@Override
	public String exportTitle() {
		String sep = ";";

		return new String("id" + sep + "modified" + sep + "filedatarows" + sep + "filename" + sep
				+ "firstdatasettimestamp" + sep + "importeddatasets" + sep + "lastdatasettimestamp"
				+ sep + "loggerid" + sep + "status");
	}

	@Override
	public ITable getPersistedRecord(org.hibernate.Session session, ITable record) {
		// The query uses the id of record, not of this object, and runs in its own transaction on
		// session.
		String tableclass = record.getClass().getSimpleName();
		FileImportLog log = (FileImportLog) record;
		String hql = "FROM " + tableclass + " WHERE id=" + log.getId();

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

		// Ids are primary keys, so the list holds at most one row. That row is returned, or null
		// is returned earlier when nothing matched.
		return list.get(0);

	}

}
