package org.tordefen.ibg.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Unit;

public class SessionManagerTest extends DatabaseTestCase {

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

		assertEquals("single", ((Unit) SessionManager.getFromDatabaseById(Unit.class, single.getId(), null)).getDefinition());
		assertEquals("list", ((Unit) SessionManager.getFromDatabaseByCode(Unit.class, code + "-list", null)).getDefinition());
		assertEquals("map", ((Unit) SessionManager.getFromDatabaseByCode(Unit.class, code + "-map", null)).getDefinition());
		assertTrue(((List<?>) SessionManager.getFromDatabase(Unit.class, null)).size() >= 3);
		assertEquals(Unit.class.getName(), SessionManager.getMetadata(Unit.class).getEntityName());
	}

	@Test
	public void replaceUpdatesTheRecordFoundByTheTable() throws Exception {
		String code = "sm-replace-" + System.nanoTime();
		assertEquals(1, SessionManager.persistRecord(unit(code, "old"), null, true));
		assertEquals(-1, SessionManager.persistRecord(unit(code, "new"), null, true));
		assertEquals("new", ((Unit) SessionManager.getFromDatabaseByCode(Unit.class, code, null)).getDefinition());
	}

	@Test
	public void constraintViolationFallsBackToOneByOne() throws Exception {
		String code = "sm-batch-" + System.nanoTime();
		assertEquals(1, SessionManager.persistRecord(unit(code + "-30", "first"), null, false));
		List<ITable> list = new ArrayList<ITable>();
		for (int i = 0; i < 45; i++) {
			list.add(unit(code + "-" + i, "batch"));
		}
		assertTrue(SessionManager.persistList(list, null, false));
		assertEquals(45L, ((Number) queryValue("SELECT count(*) FROM cv.units WHERE code LIKE '" + code + "-%'")).longValue());
		assertEquals("first", ((Unit) SessionManager.getFromDatabaseByCode(Unit.class, code + "-30", null)).getDefinition());
	}
}
