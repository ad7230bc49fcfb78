package org.tordefen.ibg.odm;

import java.io.InputStream;
import java.util.Scanner;

import org.hibernate.Session;
import org.junit.BeforeClass;

/**
 * Base of the tests that use the database of hibernate.cfg.xml: opens the SessionManager and loads seed.sql once.
 */
public abstract class DatabaseTestCase {

	@BeforeClass
	public static void openDatabase() throws Exception {
		SessionManager.getInstance("/hibernate.cfg.xml");
		Session session = SessionManager.getNewSession();
		try {
			Number sites = (Number) session.createSQLQuery("SELECT count(*) FROM observationreferences.sites").uniqueResult();
			if (sites.intValue() == 0) {
				InputStream in = DatabaseTestCase.class.getResourceAsStream("/seed.sql");
				String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				execute(sql);
			}
		} finally {
			session.close();
		}
	}

	/** Runs SQL statements in a transaction of their own. */
	protected static void execute(String sql) {
		Session session = SessionManager.getNewSession();
		try {
			session.beginTransaction();
			session.doWork(connection -> connection.createStatement().execute(sql));
			session.getTransaction().commit();
		} finally {
			session.close();
		}
	}

	/** Runs a SQL query and returns its single result. */
	protected static Object queryValue(String sql) {
		Session session = SessionManager.getNewSession();
		try {
			return session.createSQLQuery(sql).uniqueResult();
		} finally {
			session.close();
		}
	}
}
