/*
 * Checks the semicolon-separated export of table records, where exportTitle gives the column names
 * and exportRecord one line of values in the same order. The expected lines show how values are
 * written: separators inside a text cannot split the line, nulls and unset links become empty
 * fields, linked records appear by their id, and times appear as DateTime text. The last test
 * checks that copy constructors and copy carry fields over.
 */
package org.tordefen.ibg.odm.tables;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Test;
import org.tordefen.ibg.odm.tables.cv.DataType;
import org.tordefen.ibg.odm.tables.cv.Offering;
import org.tordefen.ibg.odm.tables.cv.PhysicalProperty;
import org.tordefen.ibg.odm.tables.cv.SampleMedium;
import org.tordefen.ibg.odm.tables.cv.Unit;
import org.tordefen.ibg.odm.tables.cv.ValueType;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.Method;
import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.datavalues.Qualifier;
import org.tordefen.ibg.odm.tables.datavalues.SoilCanData;
import org.tordefen.ibg.odm.tables.loggers.LoggerFileType;
import org.tordefen.ibg.odm.tables.management.DataDirectory;
import org.tordefen.ibg.odm.tables.management.DataTableClass;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.publishing.ProjectPolicy;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.odm.tables.sites.SitesLog;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadPropertyName;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

public class ExportTest {

	@Test
	public void exportGivesTheHeaderAndTheRecordLine() {
		// The definition holds a semicolon and a line break, which end up as a single comma, so
		// the record keeps its six fields. The null modified date becomes the empty last field.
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
		// There are 21 column names. In the record line, site id 1 is the 16th field, the time the
		// 18th and variable id 2 the last, while every unset field stays empty.
		assertEquals(21, value.exportTitle().split(";").length);
		// The time is written as DateTime's default text, so the expected value is built the same
		// way and does not depend on the time zone.
		assertEquals("11;;;;12.5;;;;;;;;;;;1;;" + new DateTime(1300000000000L) + ";;;2", value.exportRecord());
	}

	@Test
	public void titleAndRecordHaveTheSameColumns() {
		Site site = new Site();
		site.setId(1L);
		Variable variable = new Variable();
		variable.setId(2L);
		DataTableClass dataTableClass = new DataTableClass();
		dataTableClass.setId(3L);
		ProcessingStatus status = new ProcessingStatus();
		status.setId(4L);
		Qualifier qualifier = new Qualifier(5L, "ok", null, null);
		Source source = new Source();
		source.setId(6L);
		// These records mix set links with null ones, and each record must still give one field
		// per title column.
		ITable[] tables = { new DataDirectory(7L, 10L, dataTableClass, site, variable, status, null, null, null, false, null),
				new SensorComponent(8L, "c", "component", null, null, null, null, null, null),
				new SitesLog(9L, "text", qualifier, null, site, source, null, null, null) };
		for (ITable table : tables) {
			// The -1 limit keeps trailing empty fields, which a plain split would drop from a
			// record that ends in nulls.
			assertEquals(table.getClass().getSimpleName(), table.exportTitle().split(";").length, table.exportRecord().split(";", -1).length);
		}
	}

	@Test
	public void recordsLeaveEmptyLinksAndNullsEmptyOnly() {
		// With every link null, the line is the id followed by four empty fields.
		assertEquals("3;;;;", new ProjectPolicy(3L, null, null, null, null).exportRecord());
		ThreadProperty property = new ThreadProperty(4L, new ThreadPropertyName(5L, "inputfolder", null, null), null,
				new ThreadSchedule(6L, "import", null, null, null), null);
		// Linked records are written by id, name 5 and schedule 6, and the null value and date are
		// left empty.
		assertEquals("4;5;;6;", property.exportRecord());
		// The expected method line ends in braces around a semicolon, and the variable line below
		// ends in empty braces, so these parts are written in braces even when nothing is set.
		assertEquals("8;m;method;;;;{;}", new Method(8L, "m", "method", null, null, null).exportRecord());
		// The text nullified reading keeps the word null, so only real nulls turn into empty
		// fields.
		assertEquals("9;annulled;nullified reading;", new Qualifier(9L, "annulled", "nullified reading", null).exportRecord());

		// Linked records whose ids are unset export as empty fields.
		Variable variable = new Variable();
		variable.setId(10L);
		variable.setDataType(new DataType());
		variable.setOffering(new Offering());
		variable.setPhysicalProperty(new PhysicalProperty());
		variable.setSampleMedium(new SampleMedium());
		variable.setValueType(new ValueType());
		assertEquals("10;;;;;;;;;;;;;{}", variable.exportRecord());
	}

	@Test
	public void copiesKeepEveryField() {
		LoggerFileType type = new LoggerFileType();
		type.setSeparator(",");
		assertEquals(",", new LoggerFileType(type).getSeparator());
		Site site = new Site();
		// The JTS point geometry must reach the other site through copy.
		site.setGeom(new GeometryFactory().createPoint(new Coordinate(6.3, 50.5)));
		Site copy = new Site();
		copy.copy(site);
		assertEquals(site.getGeom(), copy.getGeom());
		// A Unit built from another Unit keeps its code.
		assertEquals("meter", new Unit(new Unit(7L, "m", "meter", null, "length", null)).getCode());
	}
}
