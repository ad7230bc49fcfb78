/*
 * Checks the preprocessors, which turn or split raw logger files into new files beside the input.
 * Each case writes an input into its own new folder with lockedFile and runs a preprocessor's
 * process on it. It then uses assertOutputs to compare the folder's full listing with the expected
 * names and to check the text of the first output. Because the whole listing is compared, each
 * case also shows whether the input was removed or kept. process is expected to return true when
 * it handled the file and false when it left the file alone.
 */
package org.tordefen.ibg.tsm.preprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tordefen.ibg.commons.LockedFile;

public class PreprocessorTest {

	/**
	 * The JUnit rule gives each test a fresh root folder and deletes it afterwards, so nothing
	 * carries over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** a locked file of this name and text in a new folder */
	private LockedFile lockedFile(String name, String text) throws Exception {
		// Each input gets a folder of its own, so the listing in assertOutputs holds only what
		// this one process call produced.
		File dir = folder.newFolder();
		Files.writeString(new File(dir, name).toPath(), text);
		LockedFile file = new LockedFile(new File(dir, name).getPath());
		// The file is locked before it is returned, so every process call in these tests receives
		// a locked file.
		file.lockFile();
		return file;
	}

	/** checks that the folder of the input holds exactly the outputs and that the first one contains the text */
	private void assertOutputs(LockedFile input, String contains, String... outputs) throws Exception {
		File dir = input.getParentFile();
		// Both sides are compared as sorted sets, so the order of dir.list() does not matter; when
		// the input's name is not among the outputs, this also asserts that the input was removed.
		assertEquals(input.getName(), new TreeSet<String>(Arrays.asList(outputs)), new TreeSet<String>(Arrays.asList(dir.list())));
		// Only outputs[0] is read, so each case lists first the output whose content it checks.
		String text = Files.readString(new File(dir, outputs[0]).toPath());
		assertTrue(outputs[0] + ": " + text, text.contains(contains));
	}

	/**
	 * Parses an ISO time with its offset and prints it in the JVM's default zone, so the expected
	 * text matches timestamps that are written in that zone; under UTC, 2012-01-03T00:00+01:00
	 * prints as 2012-01-02T23:00:00.000Z.
	 */
	private static String iso(String time) {
		return new DateTime(time).toString();
	}

	@Test
	public void localPreprocessorConvertsOrSplitsEachKindBesideTheInput() throws Exception {
		// Shared timestamp text for the Rollesbroich rows, in the form month/day/year with tenths
		// of a second.
		String t = "01/02/2012 10:00:00.0";
		// In the meteo case, hour 24 of 2 January must come out as midnight of 3 January. In the
		// G_F case, W6=11 is followed by an empty T6, so the first output must hold ";11;NaN". In
		// the SNSVRO case, the blank line and "short line" are skipped, and the rows are split by
		// station code, so RO_001 becomes RO001_2012.dat.
		String[][] kinds = {
			// input name, input text, text of the first output, outputs
			{ "meteoFZJ-2012.dat", "Jahr Monat Tag Stunde Minute T RH\n2012 01 02 24 0 5.1 7.2\n",
				iso("2012-01-03T00:00:00+01:00") + ";5.1;7.2", "MeteoFZJ_2012.asc" },
			{ "Data.FZJEXP.20120101000000.zrx", "## Exported ZRXP Block for Station_1\n\n20120101000000 5.0\n## Exported ZRXP Block for Station_2\n",
				"20120101000000 5.0", "Station1_20120101.asc", "Station2_20120101.asc" },
			{ "Rollesbroich_G_F_2012.txt", "Record\tW1\tT1\tW2\tT2\tW3\tT3\tW4\tT4\tW5\tT5\tW6\tT6\n" + t + "\t1\t2\t3\t4\t5\t6\t7\t8\t9\t10\t11\t\n",
				iso("2012-01-02T10:00:00+01:00") + ";11;NaN", "ROY016G_F-2012.txt", "ROY011G_F-2012.txt", "ROY012G_F-2012.txt",
				"ROY013G_F-2012.txt", "ROY014G_F-2012.txt", "ROY015G_F-2012.txt" },
			{ "Rollesbroich_H_2012.txt", "Record\tF_1\tT_1_a\tT_6_b\n" + t + "\t1\t2\t3\n",
				";3", "ROY016H_2012.txt", "ROY010H_2012.txt", "ROY011H_2012.txt", "ROY012H_2012.txt",
				"ROY013H_2012.txt", "ROY014H_2012.txt", "ROY015H_2012.txt" },
			{ "Rollesbroich_I_2012.txt", "Record\tA\tB\n" + t + "\t1\t\n", "Record;A;B", "ROLY010I_2012.txt" },
			{ "logger 1.g2d", "1 2 3\n", "1 2 3", "logger 1.asc" },
			{ "upper.G2D", "1 2 3\n", "1 2 3", "upper.asc" },
			{ "logger 1.000", "1 2 3\n", "1 2 3", "logger 1.asc" },
			{ "logger.dbd", "1 2 3\n", "1 2 3", "logger.asc" },
			{ "SNSVRO_2012.dat", "2012-01-02 10:00 RO_001 5.0\n\nshort line\n2012-01-02 10:00 RO_002 6.0\n",
				"10:00 5.0", "RO001_2012.dat", "RO002_2012.dat" },
		};
		// Each case gets a new folder and a new LocalPreprocessor; copyOfRange drops the first
		// three fields and leaves only the expected output names.
		for (String[] kind : kinds) {
			LockedFile input = lockedFile(kind[0], kind[1]);
			assertTrue(kind[0], new LocalPreprocessor().process(input));
			assertOutputs(input, kind[2], Arrays.copyOfRange(kind, 3, kind.length));
		}
	}

	@Test
	public void fileOfNoKnownKindIsLeftAlone() throws Exception {
		// A .csv file is not a kind that LocalPreprocessor knows, so process must return false,
		// and the input must stay as the only entry in its folder.
		LockedFile input = lockedFile("plain.csv", "1;2\n");
		assertFalse(new LocalPreprocessor().process(input));
		assertOutputs(input, "1;2", "plain.csv");
	}

	@Test
	public void convertersRunTheVendorProgramAndKeepTheFileWhenItFails() throws Exception {
		// converters[i] and extensions[i] are paired by index, so the two arrays must stay the
		// same length and in the same order.
		IPreprocessor[] converters = { new NullNullNullConverter(), new G2DConverter(), new DBDConverter() };
		String[] extensions = { "000", "g2d", "dbd" };
		for (int i = 0; i < converters.length; i++) {
			// A file without the converter's own extension must be refused (false) before the real
			// input is tried.
			assertFalse(converters[i].process(lockedFile("raw.txt", "x")));
			LockedFile input = lockedFile("raw." + extensions[i], "1 2 3\n");
			assertTrue(extensions[i], converters[i].process(input));
			assertOutputs(input, "1 2 3", "raw.asc");
		}
		LockedFile input = lockedFile("bad.dbd", "1 2 3\n");
		// A directory named bad.asc takes the output's name, so the output cannot be written;
		// process must then return false and leave the input in place.
		new File(input.getParentFile(), "bad.asc").mkdir();
		assertFalse(new DBDConverter().process(input));
		assertTrue(input.exists());
	}

	@Test
	public void dbdConverterTakesANameWithASpaceAndAnExtensionInCapitals() throws Exception {
		// Both the space in the name and the upper-case extension must survive, giving "raw
		// 1.asc".
		LockedFile input = lockedFile("raw 1.DBD", "1 2 3\n");
		assertTrue(new DBDConverter().process(input));
		assertOutputs(input, "1 2 3", "raw 1.asc");
	}

	@Test
	public void soilCanDataSplitterSplitsTheConverterOutputByLysimeterAndDumpsDbdSections() throws Exception {
		// Builds a channel map of twelve channels named C1 to C12 for the third section.
		String channels = "";
		for (int i = 1; i <= 12; i++)
			channels += i + ": t name:C" + i + "\n";
		// There are three DTDT sections: one channel W_1 (G), two channels F_1 and T_1_a (H), and
		// the twelve C channels. The test expects ROY016I, the first output, to hold the last two
		// values, 11 and 12.
		LockedFile dad = lockedFile("soilcan_1.dad", "DTDT #1 start\nJob: ro-test\nChannel map:\n1: w name:\"W_1\"\nDATA start:\n"
				+ "2012/01/02 10:00:00.000,1.5\nDTDT #2 start\nJob: ro-test\nChannel map:\n1: t name:F_1\n2: t name:T_1_a\nDATA start:\n"
				+ "2012/01/02 10:00:00.000,1,2\nDTDT #3 start\nJob: ro-test\nChannel map:\n" + channels + "DATA start:\n"
				+ "2012/01/02 10:00:00.000,1,2,3,4,5,6,7,8,9,10,11,12\n");
		assertTrue(new SoilCanDataSplitter().process(dad));
		// Layout of the array: index 0 is ROY016I, indexes 1–7 are ROY010H…ROY016H, indexes 8–12
		// are ROY011I…ROY015I, and index 13 is ROY010G; 14 names in total.
		String[] outputs = new String[14];
		outputs[0] = "ROY016I_soilcan1.asc";
		for (int i = 0; i < 7; i++)
			outputs[1 + i] = "ROY01" + i + "H_soilcan1.asc";
		for (int i = 1; i < 6; i++)
			outputs[7 + i] = "ROY01" + i + "I_soilcan1.asc";
		outputs[13] = "ROY010G_soilcan1.asc";
		assertOutputs(dad, iso("2012-01-02T10:00:00+01:00") + ";11;12", outputs);
		// A file with only a G section must yield exactly the one G file.
		LockedFile onlyG = lockedFile("soilcan_2.dad", "DTDT #1 start\nJob: ro-test\nChannel map:\n1: w name:\"W_1\"\nDATA start:\n2012/01/02 10:00:00.000,1.5\n");
		assertTrue(new SoilCanDataSplitter().process(onlyG));
		assertOutputs(onlyG, ";1.5", "ROY010G_soilcan2.asc");

		// For a .dbd file, the output names come from the job (ro_1 → ro1), the section number and
		// the channel prefix: section 2 splits into ST01 and ST02 files. The first output must
		// keep the timestamp as written and hold ST_02_b's value, 2.
		LockedFile dbd = lockedFile("SC_1.dbd", "File name: SC_1.dbd\nDTDT #1 start\nJob: ro_1\nDATA start: 1\n2012/01/02 10:00:00,1.5\n"
				+ "DTDT #2 start\nChannel map:\n0: t name:ST_01_a\n1: t name:ST_02_b\nDATA start:\n2012/01/02 10:00:00,1,2\n"
				+ "DTDT #3 start\nChannel map:\n0: t name:ST_01_c\nDATA start:\n2012/01/02 10:00:00,3\n");
		assertTrue(new SoilCanDataSplitter().process(dbd));
		assertOutputs(dbd, "2012/01/02 10:00:00;2", "ro1-2-ST02_SC-1.txt", "ro1-1_SC-1.txt", "ro1-2-ST01_SC-1.txt", "ro1-3-ST01_SC-1.txt");
	}
}
