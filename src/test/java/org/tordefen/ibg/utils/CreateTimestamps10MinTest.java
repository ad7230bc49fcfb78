/*
 * Checks that CreateTimestamps10Min fills sos.timestamps10min with one row every ten minutes, from
 * 2006-01-01 up to the last slot before 2015-12-31.
 */
package org.tordefen.ibg.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Test;
import org.tordefen.ibg.odm.DatabaseTestCase;

public class CreateTimestamps10MinTest extends DatabaseTestCase {

	@Test
	public void fillsOneRowEveryTenMinutesFrom2006To2015() throws Exception {
		new CreateTimestamps10Min();
		Object[] row = (Object[]) queryValue("SELECT count(*), min(timestamp), max(timestamp) FROM sos.timestamps10min");
		// 2006-01-01 to 2015-12-31 is 3651 days (two leap years); at 144 slots a day that makes
		// 525,744 rows.
		assertEquals(3651L * 24 * 6, ((Number) row[0]).longValue());
		// Wrapping the value in a plain Date matters because a java.sql.Timestamp never equals a
		// plain Date.
		assertEquals(new DateTime("2006-01-01").toDate(), new Date(((Date) row[1]).getTime()));
		assertEquals(new DateTime("2015-12-31").minusMinutes(10).toDate(), new Date(((Date) row[2]).getTime()));
	}
}
