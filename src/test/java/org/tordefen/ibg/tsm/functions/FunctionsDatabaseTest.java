/*
 * Runs the sensor functions that use the database on values from FunctionsTest.value and checks
 * what they look up or store. Each function is built with FunctionsTest.build. The rows a test
 * needs are inserted only when missing, so repeated runs on one database find them once. The flux
 * handler's result depends on how many inputs it gets and on its status value. The two area
 * functions map a number to a site id. The sample counter turns a count into a sample, a site log
 * entry and a notification written to the log.
 */
package org.tordefen.ibg.tsm.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.junit.Test;
import org.tordefen.ibg.odm.DatabaseTestCase;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.datavalues.TerenoData;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.ses.pusher.SesNotification;

/**
 * The functions that read or write the database: ECFluxdataHandler, the SoilNet site lookups, SampleCountHandler.
 */
public class FunctionsDatabaseTest extends DatabaseTestCase {

	@Test
	public void ecFluxGivesQualifierGroupAndUncertaintyOnlyWithFourInputs() throws Exception {
		// Qualifier groups 20 to 22 are added if absent, since the flux handler's results are
		// expected to refer to group 21.
		for (long id = 20; id <= 22; id++)
			execute("INSERT INTO observationreferences.qualifiergroups (objectid, groupid, qualifierid) SELECT " + id
					+ ", 1, 1 WHERE NOT EXISTS (SELECT 1 FROM observationreferences.qualifiergroups WHERE objectid=" + id + ")");
		IFunction ecFlux = FunctionsTest.build("ECFluxdataHandler");
		DataValue value = FunctionsTest.value(100), status = FunctionsTest.value(1);

		// With four inputs, value 100, status 1 and the extras 3 and 4, the accuracy must be 5.0
		// and the group 21.
		DataValue result = (DataValue) ecFlux.convert(new Object[] {value, status, FunctionsTest.value(3), FunctionsTest.value(4)}, null);
		assertEquals(5.0, result.getDatavalueaccuracy(), 1e-9);
		assertEquals(Long.valueOf(21), result.getQualifierGroup().getId());

		// With only value and status there is no accuracy, but status 1 still leads to group 21.
		result = (DataValue) ecFlux.convert(new Object[] {value, status}, null);
		assertNull(result.getDatavalueaccuracy());
		assertEquals(Long.valueOf(21), result.getQualifierGroup().getId());

		// Status 5 gives no qualifier group, and a lone value gives no result at all.
		status.setDatavalue(5.0);
		assertNull(((DataValue) ecFlux.convert(new Object[] {value, status}, null)).getQualifierGroup());
		assertNull(ecFlux.convert(new Object[] {value}, null));
	}

	@Test
	public void soilNetTakesSurfaceSiteThenBaseSite() throws Exception {
		for (String area : new String[] {"RO", "WU"}) {
			// Number 901 has both a surface (_S_) and a base (_B_) site, and the surface site must
			// win. Number 902 has only a base site, which is then taken.
			long surface = site(area + "_S_901"), base = site(area + "_B_902");
			site(area + "_B_901");
			IFunction soilNet = FunctionsTest.build(area.equals("RO") ? "SoilNetRollesbroich" : "SoilNetWuestebach");
			assertEquals(surface, convert(soilNet, 901), 0);
			assertEquals(base, convert(soilNet, 902), 0);
			// Both 0 and NaN map to NaN instead of a site id.
			assertTrue(Double.isNaN(convert(soilNet, 0)));
			assertTrue(Double.isNaN(convert(soilNet, Double.NaN)));
			try {
				// Number 903 has neither site, and the error must name the base code that was
				// looked for.
				convert(soilNet, 903);
				fail(area + "_S_903 does not exist");
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains(area + "_B_903"));
			}
		}
	}

	@Test
	public void autosamplerCountMakesSampleSitesLogAndNotification() throws Exception {
		// A source and a qualifier whose codes start with auto are added only when none exists
		// yet.
		execute("INSERT INTO importandpublish.sources (objectid, code, abbreviation, address, city, email, firstname, surname,"
				+ " organization, phone, zipcode) SELECT nextval('importandpublish.odmtables_sequence'), 'autosampler', 'autosampler',"
				+ " '-', '-', '-', '-', '-', '-', '-', '-' WHERE NOT EXISTS (SELECT 1 FROM importandpublish.sources WHERE code LIKE 'auto%')");
		execute("INSERT INTO observationreferences.qualifiers (objectid, code) SELECT nextval('importandpublish.odmtables_sequence'),"
				+ " 'autosampler' WHERE NOT EXISTS (SELECT 1 FROM observationreferences.qualifiers WHERE code LIKE 'auto%')");
		String siteCode = "SC_" + System.nanoTime();
		long siteId = site(siteCode);
		StringWriter ses = new StringWriter();
		// The appender on the notification class's logger captures what the handler reports, so
		// the text can be checked below.
		Logger.getLogger(SesNotification.class).addAppender(new WriterAppender(new SimpleLayout(), ses));
		IFunction handler = FunctionsTest.build("SampleCountHandler");
		Date time = new Date(1400000000000L);

		// A count of 5 at a fixed time returns 5 as its value. It also makes one sample of type 8
		// whose code starts with the site code and ends with the count padded to four digits,
		// _0005.
		DataValue count = count(siteId, time, 5);
		assertEquals(5.0, ((DataValue) handler.convert(new Object[] {count}, null)).getDatavalue(), 0);
		String sample = (String) queryValue("SELECT code FROM observationreferences.samples WHERE siteid=" + siteId + " AND sampletypeid=8");
		assertTrue(sample, sample.startsWith(siteCode + "_autosampler_"));
		assertTrue(sample, sample.endsWith("_0005"));
		// The log entry carries the sample's message, the count's time, receipt false and sensor
		// instance 1 from count().
		Object[] log = (Object[]) queryValue("SELECT diarytext, timestampfrom, receipt, sensorinstanceid FROM importandpublish.siteslog WHERE siteid=" + siteId);
		assertEquals("New Autosample " + sample + " created", log[0]);
		assertEquals(time.getTime(), ((Date) log[1]).getTime());
		assertEquals(false, log[2]);
		assertEquals(1, ((Number) log[3]).intValue());
		assertTrue(ses.toString(), ses.toString().contains("AUTOSAMPLER \"New Autosample " + sample + " created\" value 5.0"));

		// the same count, a count past the bottles and a sample already taken at that time make no sample
		handler.convert(new Object[] {count(siteId, new Date(time.getTime() + 600000), 5)}, null);
		handler.convert(new Object[] {count(siteId, new Date(time.getTime() + 600000), 25)}, null);
		handler.convert(new Object[] {count(siteId, time, 6)}, null);
		// After the three calls that make no sample, only the first sample exists.
		assertEquals(1, ((Number) queryValue("SELECT count(*) FROM observationreferences.samples WHERE siteid=" + siteId)).intValue());
	}

	private static double convert(IFunction function, double value) throws Exception {
		return ((DataValue) function.convert(new Object[] {FunctionsTest.value(value)}, null)).getDatavalue();
	}

	/**
	 * Builds a count from a TerenoData copy of a plain value, adding site, variable 3, sensor
	 * instance 1 and a time. The site's datum is loaded while the session is open, because the
	 * session is closed before the handler reads it.
	 */
	private static DataValue count(long siteId, Date time, double count) {
		Session session = SessionManager.getNewSession();
		try {
			DataValue d = new TerenoData(FunctionsTest.value(count));
			d.setSite((Site) session.get(Site.class, siteId));
			Hibernate.initialize(d.getSite().getLatlonDatum());
			d.setVariable((Variable) session.get(Variable.class, 3L));
			d.setSensorInstance((SensorInstance) session.get(SensorInstance.class, 1L));
			d.setTimestampto(time);
			return d;
		} finally {
			session.close();
		}
	}

	/** The id of the site with this code, made if missing. */
	private static long site(String code) {
		// Inserts a site with an id from the sequence only when no site has this code, then reads
		// the id back, so a second call with the same code returns the same site.
		execute("INSERT INTO observationreferences.sites (objectid, code, latlondatumid, metadataid) SELECT nextval('importandpublish.odmtables_sequence'), '"
				+ code + "', 1, 1 WHERE NOT EXISTS (SELECT 1 FROM observationreferences.sites WHERE code='" + code + "')");
		return ((Number) queryValue("SELECT objectid FROM observationreferences.sites WHERE code='" + code + "'")).longValue();
	}

}
