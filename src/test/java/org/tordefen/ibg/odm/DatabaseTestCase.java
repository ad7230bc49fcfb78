package org.tordefen.ibg.odm;

import java.io.InputStream;
import java.util.Scanner;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.datavalues.QualifierGroup;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.tordefen.ibg.odm.tables.sites.Site;

/**
 * Base of the tests that use the database of hibernate.cfg.xml: opens the SessionManager and loads seed.sql once.
 */
public abstract class DatabaseTestCase {

	/**
	 * Runs once per test class. The seed is loaded only while the sites table is empty, so later
	 * classes add no duplicate rows.
	 */
	@BeforeClass
	public static void openDatabase() throws Exception {
		SessionManager.getInstance("/hibernate.cfg.xml");
		Session session = SessionManager.getNewSession();
		try {
			// Cast to Number because the numeric type of count(*) depends on the driver.
			Number sites = (Number) session.createSQLQuery("SELECT count(*) FROM observationreferences.sites").uniqueResult();
			if (sites.intValue() == 0) {
				InputStream in = DatabaseTestCase.class.getResourceAsStream("/seed.sql");
				// The delimiter "\A" matches only at the start of input, so next() returns the
				// whole file. An empty file throws NoSuchElementException.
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
			// The whole script goes to the driver as one statement string.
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
			// Returns null for no rows. More than one row throws a Hibernate exception.
			return session.createSQLQuery(sql).uniqueResult();
		} finally {
			session.close();
		}
	}

	/** Sets the seed's site 1, variable 1 and their other references (all id 1) on a value. */
	protected static void seedReferences(DataValue value, Session session) {
		// session.get returns null for a missing row, so without the seed these references end up
		// null.
		value.setSite((Site) session.get(Site.class, 1L));
		value.setVariable((Variable) session.get(Variable.class, 1L));
		value.setProcessingStatus((ProcessingStatus) session.get(ProcessingStatus.class, 1L));
		value.setQualifierGroup((QualifierGroup) session.get(QualifierGroup.class, 1L));
		value.setSensorComponent((SensorComponent) session.get(SensorComponent.class, 1L));
		value.setSensorInstance((SensorInstance) session.get(SensorInstance.class, 1L));
		value.setModifiedSource((Source) session.get(Source.class, 1L));
	}
}
