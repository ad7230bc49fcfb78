/*
 * Checks SessionManager's static calls for storing and finding Unit records, and the key matching
 * that its replace mode uses for many kinds of table. The tests expect persistRecord to return 1
 * for a new record and -1 when replace finds a stored record and updates it. persistList and
 * persistHashMap report whether every record went in. A failed batch must fall back to storing
 * records one at a time, and the sequencer must not hand out its current id again.
 */
package org.tordefen.ibg.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Session;
import org.junit.Test;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.SampleMedium;
import org.tordefen.ibg.odm.tables.cv.SampleType;
import org.tordefen.ibg.odm.tables.cv.Unit;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.Category;
import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.datavalues.SoilCanData;
import org.tordefen.ibg.odm.tables.loggers.Logger;
import org.tordefen.ibg.odm.tables.loggers.LoggerFileType;
import org.tordefen.ibg.odm.tables.loggers.LoggerVariable;
import org.tordefen.ibg.odm.tables.management.DataGap;
import org.tordefen.ibg.odm.tables.management.DataTableClass;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.samples.Sample;
import org.tordefen.ibg.odm.tables.sites.Site;

public class SessionManagerTest extends DatabaseTestCase {

	/**
	 * The Unit has no id, so persisting assigns one. Only code and definition vary between the
	 * tests.
	 */
	private static Unit unit(String code, String definition) {
		return new Unit(null, "u", code, definition, "length", null);
	}

	@Test
	public void publicCallsStoreAndFindRecords() throws Exception {
		String code = "sm-" + System.nanoTime();
		Unit single = unit(code, "single");
		assertEquals(1, SessionManager.persistRecord(single, null, false));
		List<ITable> list = new ArrayList<ITable>();
		list.add(unit(code + "-list", "list"));
		assertTrue(SessionManager.persistList(list, null, false));
		HashMap<Long, ITable> map = new HashMap<Long, ITable>();
		map.put(1L, unit(code + "-map", "map"));
		assertTrue(SessionManager.persistHashMap(map, null, false));

		// persistRecord gave single its id, so it can be looked up by id. The list and map units
		// are found by code instead.
		assertEquals("single", ((Unit) SessionManager.getFromDatabaseById(Unit.class, single.getId(), null)).getDefinition());
		assertEquals("list", ((Unit) SessionManager.getFromDatabaseByCode(Unit.class, code + "-list", null)).getDefinition());
		assertEquals("map", ((Unit) SessionManager.getFromDatabaseByCode(Unit.class, code + "-map", null)).getDefinition());
		assertTrue(((List<?>) SessionManager.getFromDatabase(Unit.class, null)).size() >= 3);
		// getMetadata gives Hibernate's class metadata, whose entity name is the mapped class's
		// full name.
		assertEquals(Unit.class.getName(), SessionManager.getMetadata(Unit.class).getEntityName());
	}

	@Test
	public void replaceUpdatesTheRecordFoundByTheTable() throws Exception {
		String code = "sm-replace-" + System.nanoTime();
		// The second unit has no id but the same code. The test expects replace to find the stored
		// unit by code, update it and return -1.
		assertEquals(1, SessionManager.persistRecord(unit(code, "old"), null, true));
		assertEquals(-1, SessionManager.persistRecord(unit(code, "new"), null, true));
		assertEquals("new", ((Unit) SessionManager.getFromDatabaseByCode(Unit.class, code, null)).getDefinition());
	}

	@Test
	public void constraintViolationFallsBackToOneByOne() throws Exception {
		String code = "sm-batch-" + System.nanoTime();
		// Code -30 is stored first, so the 45-unit batch meets one duplicate partway through.
		assertEquals(1, SessionManager.persistRecord(unit(code + "-30", "first"), null, false));
		List<ITable> list = new ArrayList<ITable>();
		for (int i = 0; i < 45; i++) {
			list.add(unit(code + "-" + i, "batch"));
		}
		// persistList reports false, yet the count shows that the other 44 went in and -30 is
		// there once, 45 rows in all.
		assertFalse(SessionManager.persistList(list, null, false)); // the stored code is not stored again
		assertEquals(45L, ((Number) queryValue("SELECT count(*) FROM cv.units WHERE code LIKE '" + code + "-%'")).longValue());
		// With replace false, the duplicate in the batch does not overwrite the stored unit.
		assertEquals("first", ((Unit) SessionManager.getFromDatabaseByCode(Unit.class, code + "-30", null)).getDefinition());
	}

	@Test
	public void replaceFindsTheStoredRecordByItsWholeKey() throws Exception {
		long run = System.nanoTime();
		// The 123 ms on top of a whole-second time makes replace match times down to the
		// millisecond.
		Date time = new Date(run / 1000000 % 300000000L * 1000 + 123); // with milliseconds
		Session session = SessionManager.getNewSession();
		try {
			Variable variable = (Variable) session.get(Variable.class, 1L);
			Site site = (Site) session.get(Site.class, 1L);
			DataTableClass table = (DataTableClass) session.get(DataTableClass.class, 1L);
			// no abbreviation
			assertEquals(1, SessionManager.persistRecord(new SampleMedium(null, null, "sm-" + run, "first", null), session, true));
			assertEquals(-1, SessionManager.persistRecord(new SampleMedium(null, null, "sm-" + run, "second", null), session, true));
			// the values of a categorical variable
			assertEquals(1, SessionManager.persistRecord(new Category(run % 1000000 + 0.5, "first", variable, null), session, true));
			assertEquals(1, SessionManager.persistRecord(new Category(run % 1000000 + 1.5, "second", variable, null), session, true));
			assertEquals(-1, SessionManager.persistRecord(new Category(run % 1000000 + 0.5, "again", variable, null), session, true));
			// times with milliseconds
			assertEquals(1, SessionManager.persistRecord(new DataGap(null, table, time, "gap", null, site, variable, null), session, true));
			assertEquals(-1, SessionManager.persistRecord(new DataGap(null, table, time, "gap", null, site, variable, null), session, true));
			// The two soil values share their references and time but differ in data value. The
			// first is new and the second replaces it, so the data value is not part of what
			// replace matches on.
			for (int i = 0; i < 2; i++) {
				SoilCanData value = new SoilCanData();
				seedReferences(value, session);
				value.setTimestampto(time);
				value.setDatavalue(i + 0.5);
				value.setModified(new Date());
				assertEquals(i == 0 ? 1 : -1, SessionManager.persistRecord(value, session, true));
			}
			Sample sample = new Sample(null, "smp-" + run, null, null, null, null, null, null, null, (SampleType) session.get(SampleType.class, 1L), site,
					(Source) session.get(Source.class, 1L), time, null);
			assertEquals(1, SessionManager.persistRecord(sample, session, true));
			// The copy constructor gives a record with the same fields, which replace matches to
			// the stored sample. The same is done for the logger and the logger column below.
			assertEquals(-1, SessionManager.persistRecord(new Sample(sample), session, true));
			LoggerFileType type = new LoggerFileType(null, "org.tordefen.ibg.tsm.parser.Ecotech", "lft-" + run, null, null, null, null, null, ";", null, 1, null);
			assertEquals(1, SessionManager.persistRecord(type, session, true));
			Logger logger = new Logger(null, "lg-" + run, table, null, type, false, site, (Source) session.get(Source.class, 1L), null, time, null, "+01:00", null);
			assertEquals(1, SessionManager.persistRecord(logger, session, true));
			assertEquals(-1, SessionManager.persistRecord(new Logger(logger), session, true));
			// no sensor instance and no sensor component
			LoggerVariable column = new LoggerVariable(null, 1.0, logger, null, "2", (ProcessingStatus) session.get(ProcessingStatus.class, 1L), null,
					(SampleType) session.get(SampleType.class, 1L), null, null, variable, null);
			// The test expects the column's copy to be matched even though its sensor instance and
			// component are null.
			assertEquals(1, SessionManager.persistRecord(column, session, true));
			assertEquals(-1, SessionManager.persistRecord(new LoggerVariable(column), session, true));
		} finally {
			session.close();
		}
	}

	@Test
	public void currentIdIsNotGivenAgain() {
		ODMTableSequencer sequencer = new ODMTableSequencer();
		Session session = SessionManager.getNewSession();
		try {
			// getNextId advances the sequence and getCurrId then reports that same value. The next
			// call must give one more, so the current id is not handed out a second time.
			long id = sequencer.getNextId(session);
			assertEquals(id, sequencer.getCurrId(session).longValue());
			assertEquals(id + 1, sequencer.getNextId(session).longValue());
		} finally {
			session.close();
		}
	}
}
