/*
 * Exercises the object returned by HibernateUtilForWebApplication.getInstance against the test
 * database. The tests save, update, query and delete Unit rows, check the error that a conflicting
 * saveOrUpdate raises, and bulk-insert soil values. Each test builds its codes or times from the
 * clock, so rows left by earlier runs do not collide with its own. Ids are assigned in advance by
 * createId on a separate session, and that session is closed before the objects reach the facade,
 * so the facade gets detached objects whose keys are already set.
 */
package org.tordefen.ibg.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.junit.Test;
import org.tordefen.ibg.odm.tables.cv.Unit;
import org.tordefen.ibg.odm.tables.datavalues.SoilCanData;

public class HibernateUtilForWebApplicationTest extends DatabaseTestCase {

	/**
	 * This is the instance from getInstance. Transactions below are begun and committed on the
	 * session it hands out through getSession.
	 */
	private final HibernateUtilForWebApplication web = HibernateUtilForWebApplication.getInstance();

	@Test
	public void callsWorkOnThreadBoundSessions() throws Exception {
		// The nanoTime suffix gives this run its own codes, and the pattern code + "-%" used later
		// matches the five units made here.
		String code = "web-" + System.nanoTime();
		Unit[] units = new Unit[5];
		Session session = SessionManager.getNewSession();
		for (int i = 0; i < units.length; i++) {
			units[i] = new Unit(null, "u", code + "-" + i, "web", "length", null);
			// The ids come from this short-lived session, so units[0].getId() and units[1].getId()
			// are known before anything is stored.
			units[i].createId(session);
		}
		session.close();
		web.save(units[0]);
		// The list forms of save and saveOrUpdate return how many objects they stored: 1 for
		// units[1] here, and 2 for units[3] and units[4].
		assertEquals(1, web.save(Arrays.asList(units[1])));
		web.saveOrUpdate(units[2]);
		assertEquals(2, web.saveOrUpdate(Arrays.asList(units[3], units[4])));
		// The test expects getData with a field name and a value containing % to match as a
		// pattern, so all five stored units are found.
		assertEquals(5, web.getData(Unit.class, "code", code + "-%").size());
		assertEquals("web", ((Unit) web.getFirstMatch(Unit.class, "code", code + "-0")).getDefinition());
		// Without a filter getData returns every Unit, so the count is at least five, and more
		// when other rows exist.
		assertTrue(web.getData(Unit.class).size() >= 5);

		web.getSession().beginTransaction();
		Unit stored = (Unit) web.getKeyData(Unit.class, units[0].getId().longValue());
		// Only units[0] becomes type area, so the later HQL update of area units within this run's
		// codes changes exactly one row.
		stored.setType("area");
		web.update(stored);
		// loadObject is given an entity instance and another id, and the test expects the unit
		// stored under units[1]'s id back.
		assertEquals(code + "-1", ((Unit) web.loadObject(stored, units[1].getId())).getCode());
		assertEquals(5, web.executeQuery("from Unit where code like '" + code + "-%'").size());
		web.getSession().getTransaction().commit();
		// executeUpdate returns the number of changed rows. The test expects this change to be
		// kept even though it runs after the commit, because the unit that remains later reads
		// definition hql.
		assertEquals(1, web.executeUpdate("update Unit set definition='hql' where type='area' and code like '" + code + "-%'"));

		// Four rows go, in turn by HQL delete, by entity, by Criteria and by list. Only units[0]
		// is left, carrying the definition that the earlier HQL update gave it.
		web.getSession().beginTransaction();
		assertEquals(1, web.executeUpdate(web.createQuery("delete from Unit where code='" + code + "-4'")));
		web.getSession().beginTransaction();
		web.delete(units[3]);
		web.getSession().beginTransaction();
		// delete with a Criteria returns the number of rows it removed, here the single unit with
		// code -2.
		assertEquals(1, web.delete(web.getNewCriteria(Unit.class).add(Restrictions.eq("code", code + "-2"))));
		assertEquals(1, web.delete(Arrays.asList(units[1])));
		List<?> left = web.getData(Unit.class, "code", code + "-%");
		assertEquals(1, left.size());
		assertEquals("hql", ((Unit) left.get(0)).getDefinition());
	}

	@Test
	public void failedSaveOrUpdateThrowsItsOwnError() throws Exception {
		// Both units share one code but get different ids, so storing the twin breaks a uniqueness
		// rule on code. The test expects both the single and the list form of saveOrUpdate to
		// surface that as ConstraintViolationException.
		String code = "web-twin-" + System.nanoTime();
		Session session = SessionManager.getNewSession();
		Unit first = new Unit(null, "u", code, "first", "length", null), twin = new Unit(null, "u", code, "twin", "length", null);
		first.createId(session);
		twin.createId(session);
		session.close();
		web.save(first);
		try {
			web.saveOrUpdate(twin);
			fail();
		} catch (ConstraintViolationException e) {
			// the stored code
		}
		try {
			web.saveOrUpdate(Arrays.asList(twin));
			fail();
		} catch (ConstraintViolationException e) {
			// the stored code
		}
		// The failed attempts must leave the first unit's definition untouched.
		assertEquals("first", ((Unit) web.getFirstMatch(Unit.class, "code", code)).getDefinition());
	}

	@Test
	public void bulkInsertSkipsStoredValuesOneByOne() throws Exception {
		long time = System.currentTimeMillis() / 1000 * 1000; // logger times are whole seconds
		// The middle time, time + 1000, is stored first, so the bulk insert of time, time + 1000
		// and time + 2000 meets one value that is already stored.
		web.save(value(time + 1000));
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < 3; i++) {
			list.add(value(time + i * 1000));
		}
		// saveBulkInsert returns the count of values it stored, here 2 of 3. The stored value is
		// skipped instead of failing the whole batch.
		assertEquals(2, web.saveBulkInsert(list));
		// to_timestamp takes seconds, hence the division by 1000.0. The range from time to time +
		// 2000 ms covers all three values, so a count of three shows that none was duplicated or
		// lost.
		assertEquals(3L, ((Number) queryValue("SELECT count(*) FROM terenodata.soilcandata WHERE siteid=1 AND variableid=1"
				+ " AND timestampto BETWEEN to_timestamp(" + time / 1000.0 + ") AND to_timestamp(" + (time + 2000) / 1000.0 + ")")).longValue());
	}

	/** A value of site 1 and variable 1 at the given time. */
	private static SoilCanData value(long time) {
		// This session only supplies the referenced rows and a new id. It is closed before the
		// value is stored, so the value reaches the facade detached.
		Session session = SessionManager.getNewSession();
		try {
			SoilCanData value = new SoilCanData();
			seedReferences(value, session);
			value.setTimestampto(new Date(time));
			value.setModified(new Date());
			value.setDatavalue(1.0);
			value.createId(session);
			return value;
		} finally {
			session.close();
		}
	}
}
