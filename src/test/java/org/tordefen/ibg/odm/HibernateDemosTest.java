/*
 * Runs the Hibernate demo programs and a configuration without mappings against the SessionManager
 * singleton, with each test opening its own configuration. The Before hook drops any existing
 * instance, so the getInstance call in a test loads the file that test names. The After hook
 * closes that test's session factory and drops the instance again. The tests check which classes
 * the demo configuration maps, that image bytes written to the upload folder come back unchanged,
 * and the batch size and lookup failure of the unmapped configuration.
 */
package org.tordefen.ibg.odm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.hibernate.Session;
import org.hibernate.hql.ast.QuerySyntaxException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tordefen.ibg.odm.tables.cv.Unit;
import org.tordefen.ibg.odm.tables.datavalues.SoilCanData;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.parsing.ImageParser;
import org.tordefen.ibg.tsm.parsing.ImageRetreiver;

/**
 * The demos, and a configuration without mappings, open their own Hibernate configuration through the SessionManager:
 * each test starts and ends without one.
 */
public class HibernateDemosTest {

	private static final String DIR = "/Users/someuser/Documents/IBG/Datenmanagement/Loggerdaten/test/";

	@Before
	public void dropSessionManager() {
		SessionManager.dropInstance();
	}

	@After
	public void closeSessionManager() {
		SessionManager.getInstance().getSessionFactory().close();
		SessionManager.dropInstance();
	}

	@Test
	public void hibernateTestQueriesSoilCanDataThroughHibernateNew() {
		HibernateTest.main(new String[0]);
		assertNotNull(SessionManager.getMetadata(SoilCanData.class));
		assertNull(SessionManager.getMetadata(ThreadSchedule.class));
	}

	@Test
	public void imageIsStoredAsBlobAndWrittenBack() throws Exception {
		File image = new File(DIR + "upload/1hour_20110524_160636M.jpg");
		File written = new File(DIR + "upload1/24May201116:06:36GMT.jpg");
		image.getParentFile().mkdirs();
		written.getParentFile().mkdirs();
		// Deleting any earlier output first keeps a file left by a previous run from passing the
		// final comparison.
		written.delete();
		byte[] bytes = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		Files.write(image.toPath(), bytes);
		image.setLastModified(1306253196000L); // 24 May 2011 16:06:36 GMT: the name of the written file
		// the retriever writes the first row of TestTable: start with an empty table
		SessionManager.getInstance("hibernate_test.xml");
		Session session = SessionManager.getNewSession();
		session.beginTransaction();
		session.createSQLQuery("DELETE FROM public.testTable").executeUpdate();
		session.getTransaction().commit();
		session.close();

		// Only the constructors are called, so any storing and writing back happens inside them.
		new ImageParser();
		new ImageRetreiver();
		assertArrayEquals(bytes, Files.readAllBytes(written.toPath()));
	}

	@Test
	public void configurationWithoutBatchSizeOrMappingsGivesTheLookupError() {
		SessionManager.getInstance("/hibernate_unmapped.xml");
		// 20 is the batch size the SessionManager reports for a configuration that sets none.
		assertEquals(20, SessionManager.getBatchSize());
		Session session = SessionManager.getNewSession();
		Unit unit = new Unit(null, "u", "unmapped", null, "length", null);
		try {
			unit.getPersistedRecord(session, unit);
			fail();
		} catch (QuerySyntaxException e) {
			// Unit is not mapped here
		}
		// persistRecord must return 0 for the unmapped Unit instead of throwing.
		assertEquals(0, SessionManager.persistRecord(unit, session, true));
		session.close();
	}
}
