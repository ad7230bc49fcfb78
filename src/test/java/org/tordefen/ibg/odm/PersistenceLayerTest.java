/*
 * Stores records through SessionManager.persistRecord and reads them back on a fresh session. One
 * test checks that a thread schedule is linked to its property through a property name. The other
 * checks that each field of a soil value lands in its own column of terenodata.soilcandata, read
 * with plain SQL.
 */
package org.tordefen.ibg.odm;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.junit.Test;
import org.tordefen.ibg.odm.tables.datavalues.SoilCanData;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadPropertyName;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;

public class PersistenceLayerTest extends DatabaseTestCase {

	@Test
	public void threadScheduleKeepsItsProperties() {
		String code = "persistence-test-" + System.nanoTime();
		// The cron pattern fires every five minutes. Here the schedule is only stored and nothing
		// runs it.
		ThreadSchedule schedule = new ThreadSchedule(null, code, "org.tordefen.ibg.tsm.processing.LocalFileParser", "*/5 * * * *", new Date());
		ThreadPropertyName name = new ThreadPropertyName(null, code + "-inputfolder", "input folder", new Date());
		// persistRecord returns 1 when a record is newly stored.
		assertEquals(1, SessionManager.persistRecord(schedule, null, false));
		assertEquals(1, SessionManager.persistRecord(name, null, false));
		// The schedule and the name are stored first, because the property refers to both and the
		// query below reaches it through thread.code.
		assertEquals(1, SessionManager.persistRecord(new ThreadProperty(0L, name, "/tmp/in", schedule, new Date()), null, false));

		Session session = SessionManager.getNewSession();
		try {
			// The HQL path thread.code follows the property's link to its schedule, so finding one
			// row proves the link was stored.
			List<?> properties = session.createQuery("FROM ThreadProperty WHERE thread.code=:code").setParameter("code", code).list();
			assertEquals(1, properties.size());
			assertEquals("/tmp/in", ((ThreadProperty) properties.get(0)).getPropertyValue());
		} finally {
			session.close();
		}
	}

	@Test
	public void dataValueInsertPutsEachValueInItsColumn() throws Exception {
		Session session = SessionManager.getNewSession();
		SoilCanData value = new SoilCanData();
		try {
			seedReferences(value, session);
			// The time is a whole number of seconds that changes from run to run, so this value
			// does not meet one stored earlier.
			value.setTimestampto(new Date(System.nanoTime() % 300000000L * 1000));
			value.setModified(new Date());
			value.setDatavalue(12.5);
			value.setDerivedfrom("42");
			assertEquals(1, SessionManager.persistRecord(value, session, false));
		} finally {
			session.close();
		}
		// Plain SQL reads the table's columns themselves rather than the mapped fields. The id
		// columns come back as BigInteger.
		Object[] row = (Object[]) firstRow("SELECT datavalue, derivedfrom, sensorcomponentid, sensorinstanceid, modifiedsourceid, siteid"
				+ " FROM terenodata.soilcandata WHERE objectid=" + value.getId());
		assertEquals(12.5, (Double) row[0], 0.0);
		assertEquals("42", row[1]);
		// Each reference filled by seedReferences is expected to point at id 1.
		assertEquals(BigInteger.ONE, row[2]);
		assertEquals(BigInteger.ONE, row[3]);
		assertEquals(BigInteger.ONE, row[4]);
		assertEquals(BigInteger.ONE, row[5]);
	}

	/**
	 * Returns the first row of a native query, using a session of its own. A row with several
	 * columns is an Object[], and an empty result makes get(0) throw.
	 */
	private static Object firstRow(String sql) {
		Session session = SessionManager.getNewSession();
		try {
			return session.createSQLQuery(sql).list().get(0);
		} finally {
			session.close();
		}
	}
}
