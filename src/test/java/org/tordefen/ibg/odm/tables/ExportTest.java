package org.tordefen.ibg.odm.tables;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Test;
import org.tordefen.ibg.odm.tables.cv.Unit;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.SoilCanData;
import org.tordefen.ibg.odm.tables.sites.Site;

public class ExportTest {

	@Test
	public void exportGivesTheHeaderAndTheRecordLine() {
		Unit unit = new Unit(7L, "m", "meter", "SI unit;\nof length", "length", null);
		assertEquals("id;abbreviation;code;definition;type;modified", unit.exportTitle());
		assertEquals("7;m;meter;SI unit,of length;length;", unit.exportRecord());

		SoilCanData value = new SoilCanData();
		value.setId(11L);
		value.setSite(new Site());
		value.getSite().setId(1L);
		value.setVariable(new Variable());
		value.getVariable().setId(2L);
		value.setDatavalue(12.5);
		value.setTimestampto(new Date(1300000000000L));
		assertEquals(21, value.exportTitle().split(";").length);
		assertEquals("11;;;;12.5;;;;;;;;;;;1;;" + new DateTime(1300000000000L) + ";;;2", value.exportRecord());
	}
}
