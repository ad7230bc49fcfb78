/*
 * Drives the sensor functions through one table of cases, each naming a function class, its
 * inputs, the expected value and the expected accuracy. build creates a function by reflection
 * from its simple name, and value wraps a number in a DataValue with id 7. Each test feeds these
 * to convert and reads the DataValue it returns. Other tests check that no input gives no result,
 * that an uncertainty function works on a value without id, that a missing column is covered by
 * the other one, and that a wind reading is dropped on a warning. FunctionsDatabaseTest reuses
 * build and value.
 */
package org.tordefen.ibg.tsm.functions;

import static java.lang.Double.NaN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;

/**
 * The sensor functions, each built as the import builds it, on values inside and outside their valid range.
 */
public class FunctionsTest {

	/** function class, input values, expected value, expected accuracy (null: none) */
	private static final Object[][] CASES = {
		{"Unity", in(5), 5.0, null},
		{"UnitySpade3MoistureInputSignal", in(0.5), 0.5, null},
		{"UnitySpade3MoistureInputSignal", in(0.1), NaN, null},
		{"UnityDecagon5TETemperatureInputSignal", in(NaN), NaN, null},
		{"UnitySmartecSTM160InputSignal", in(0.0), NaN, null},
		{"UnityFriedrichsLoggerSignal", in(999), NaN, null},
		{"CampbellCS616Moisture", in(20), 8.97, null},
		{"CampbellCS616Moisture", in(-1), 0.0, null},
		{"CampbellCS616Moisture", in(150), 100.0, null},
		{"CampbellCS616Moisture", in(50), 100.0, null},
		{"CampbellCS616Moisture", in(1), 0.0, null},
		{"Decagon5TEMoisture", in(0.5), 23.02702882029537, null},
		{"Decagon5TEMoisture", in(0.1), NaN, null},
		{"Decagon5TETemperature", in(0.6), 20.0, null},
		{"DecagonEC5Moisture", in(0.5), 14.173835023560846, null},
		{"DecagonEC5Moisture", in(0.1), NaN, null},
		{"DischargeThomson", in(0.2), 0.00026117273977197545, null},
		{"DischargeThomson", in(-1), NaN, null},
		{"DischargeVenturi", in(1), 0.365263339329042, null},
		{"DischargeVenturi", in(4), 4.023629741543817, null},
		{"DischargeVenturi", in(-1), NaN, null},
		{"DischargeRBC131704", in(10), 13.71389, null},
		{"DischargeRBC131704", in(-1), NaN, null},
		{"QuaestraCRS1000SoilWaterContentGevenich", in(600, 700), 14.100179269476875, null},
		{"QuaestraCRS1000SoilWaterContentGevenich", in(NaN, NaN), NaN, null},
		{"SampleDataSUVA", in(6, 2), 3.0, null},
		{"SampleDataSUVA", in(1, 0), NaN, null},
		{"SmartecSTM160Temperature", in(0.6), 20.0, null},
		{"SmartecSTM160Temperature", in(0.0), NaN, null},
		{"Spade3MoistureTopp", in(1.0), 6.17249451543629, null},
		{"Spade3MoistureZone1", in(1.0), 11.240627732969854, null},
		{"Spade3MoistureZone1", in(0.1), NaN, null},
		{"Spade3MoistureZone2", in(1.0), 6.287364559780236, null},
		{"Spade3MoistureZone2", in(0.25), NaN, null},
		{"Spade3Temperature", in(1.0), 14.78, null},
		{"UMSTS1PressureUncertainty", in(1000), 1000.0, 1.5},
		{"UMSTS1TemperatureUncertainty", in(10), 10.0, 0.2},
		{"UnityHMP45CRelativeHumidityUncertainty", in(50), 50.0, 1.0},
		{"UnityHMP45CRelativeHumidityUncertainty", in(95), 95.0, 2.85},
		{"UnityHMP45CTemperatureUncertainty", in(10), 10.0, 0.25},
		{"UnityHMP45CTemperatureUncertainty", in(60), 60.0, 0.4},
		{"UnityLiCor7500CO2Uncertainty", in(400), 400.0, 4.0},
		{"UnityLiCor7500H2OUncertainty", in(10), 10.0, 0.2},
		{"UnityWXT520PrecipitationUncertainty", in(10), 10.0, 0.5},
		{"UnityWXT520PressureUncertainty", in(1000), 1000.0, 1.0},
		{"UnityWXT520RelativeHumidityUncertainty", in(50), 50.0, 1.5},
		{"UnityWXT520RelativeHumidityUncertainty", in(95), 95.0, 4.75},
		{"UnityWXT520TemperatureUncertainty", in(10), 10.0, 0.3},
		{"UnityWXT520TemperatureUncertainty", in(60), 60.0, 0.7},
		{"UnityWXT520WindDirectionUncertainty", in(180), 180.0, 3.0},
		{"UnityWXT520WindSpeedUncertainty", in(10), 10.0, 0.3},
		{"UnityYSI6136TurbidityUncertainty", in(5), 5.0, 0.3},
		{"UnityYSI6560ConductivityUncertainty", in(100), 100.0, 6.0},
		{"UnityYSI6560TemperatureUncertainty", in(10), 10.0, 0.15},
		{"UnityYSI6561ORPUncertainty", in(100), 100.0, 0.02},
		{"UnityYSI6561pHUncertainty", in(7), 7.0, 0.2},
		{"UnityYSI6562ConcentrationUncertainty", in(30), 30.0, 1.8},
		{"UnityYSI6562ConcentrationUncertainty", in(60), 60.0, null},
		{"UnityYSI6562SaturationUncertainty", in(300), 300.0, 18.0},
		{"UnityYSI6882ChlorideUncertainty", in(100), 100.0, 15.0},
		{"UnityYSI6884NitrateUncertainty", in(10), 10.0, 2.0},
	};

	@Test
	public void eachFunctionComputesItsValue() throws Exception {
		for (Object[] c : CASES) {
			double[] inputs = (double[]) c[1];
			DataValue[] values = new DataValue[inputs.length];
			for (int i = 0; i < inputs.length; i++)
				values[i] = value(inputs[i]);
			// Each case builds a fresh function, so no state carries from one case to the next.
			DataValue result = (DataValue) build((String) c[0]).convert(values, null);
			// The message names the function and its first input, which tells apart the cases of
			// one function.
			String what = c[0] + " of " + inputs[0];
			// The NaN cases pass because JUnit's assertEquals for doubles counts two NaN values as
			// equal.
			assertEquals(what, (Double) c[2], result.getDatavalue(), 1e-9);
			// A null in the fourth column means the function must leave the accuracy unset.
			if (c[3] == null)
				assertNull(what, result.getDatavalueaccuracy());
			else
				assertEquals(what, (Double) c[3], result.getDatavalueaccuracy(), 1e-9);
		}
	}

	@Test
	public void noInputGivesNoResult() throws Exception {
		// For each of these functions, both an empty array and a null array must give null.
		for (String name : new String[] {"Unity", "UnitySpade3MoistureInputSignal", "Spade3MoistureZone1", "DischargeRBC131704"}) {
			assertNull(name, build(name).convert(new Object[0], null));
			assertNull(name, build(name).convert(null, null));
		}
	}

	@Test
	public void uncertaintyOfAValueWithoutIdIsSetWithoutOrigin() throws Exception {
		// Even with its id set to null, the value must pass through unchanged, and derivedfrom
		// stays null.
		for (String name : new String[] {"UMSTS1PressureUncertainty", "UMSTS1TemperatureUncertainty", "UnityHMP45CTemperatureUncertainty", "UnityLiCor7500H2OUncertainty"}) {
			DataValue d = value(10);
			d.setId(null);
			DataValue result = (DataValue) build(name).convert(new Object[] {d}, null);
			assertEquals(name, 10.0, result.getDatavalue(), 0);
			assertNull(name, result.getDerivedfrom());
		}
	}

	@Test
	public void quaestraTakesTheOtherColumnWhenOneIsMissing() throws Exception {
		// With the second column null, the result equals the case with inputs 600 and 700.
		DataValue result = (DataValue) build("QuaestraCRS1000SoilWaterContentGevenich").convert(new Object[] {value(700), null}, null);
		assertEquals(14.100179269476875, result.getDatavalue(), 1e-9);
	}

	@Test
	public void csat3WindIsDroppedOnADiagnosisWarning() throws Exception {
		// The function tells its inputs apart by variable code, so both values need a Variable
		// with a code.
		DataValue diagnosis = value(0), wind = value(3.5);
		diagnosis.setVariable(new Variable());
		diagnosis.getVariable().setCode("CSAT3LoggerDiagnosisWarning");
		wind.setVariable(new Variable());
		wind.getVariable().setCode("WindSpeed");
		IFunction csat3 = build("CampbellCSAT3Wind");
		assertEquals(3.5, ((DataValue) csat3.convert(new Object[] {diagnosis, wind}, null)).getDatavalue(), 0);
		// Diagnosis 1 is a warning, so the wind value is dropped and the result is null.
		diagnosis.setDatavalue(1.0);
		assertNull(csat3.convert(new Object[] {diagnosis, wind}, null));
	}

	/** Builds a function as the import does: its (Logger) constructor, else its no-argument one. */
	static IFunction build(String name) throws Exception {
		// The function classes are in this package, so the simple name is enough.
		Class<?> c = Class.forName("org.tordefen.ibg.tsm.functions." + name);
		try {
			// A function with a Logger constructor gets the logger named after its own class.
			// NoSuchMethodException sends the others to their no-argument constructor.
			return (IFunction) c.getConstructor(Logger.class).newInstance(Logger.getLogger(c));
		} catch (NoSuchMethodException e) {
			return (IFunction) c.getConstructor().newInstance();
		}
	}

	/**
	 * Every value gets id 7 unless the test clears it.
	 */
	static DataValue value(double v) {
		DataValue d = new DataValue();
		d.setId(7L);
		d.setDatavalue(v);
		return d;
	}

	/**
	 * This varargs helper lets a case row list its inputs as a double array.
	 */
	private static double[] in(double... values) {
		return values;
	}
}
