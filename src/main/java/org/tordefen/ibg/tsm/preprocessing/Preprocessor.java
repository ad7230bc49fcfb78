package org.tordefen.ibg.tsm.preprocessing;

import org.tordefen.ibg.commons.LockedFile;

/**
 * Hands a file to each preprocessor in turn, until one of them takes it.
 */
public class Preprocessor implements IPreprocessor {

	/**
	 * @param file LockedFile to process
	 * @return true, if some processing happened
	 * @throws Exception if a preprocessor fails on a file of its kind
	 */
	@Override
	public boolean process(LockedFile file) throws Exception {
		// New instances are created on every call.
		MeteoFZJ meteoFZJ = new MeteoFZJ();
		ZEXPSplitter zexpSplitter = new ZEXPSplitter();
		SoilCanScaleDataSplitter soilCanScaleDataSplitter = new SoilCanScaleDataSplitter();
		SoilCanSensorDataSplitter soilCanSensorDataSplitter = new SoilCanSensorDataSplitter();
		SoilCanSystemDataSplitter soilCanSystemDataSplitter = new SoilCanSystemDataSplitter();
		G2DConverter g2dConverter = new G2DConverter();
		SNSVROSplitter snsvroSplitter = new SNSVROSplitter();
		NullNullNullConverter nullNullNullConverter = new NullNullNullConverter();
		DBDConverter dbdConverter = new DBDConverter();
		
		// Order matters: the first preprocessor that returns true wins. An exception, such as a
		// failed MeteoFZJ split, stops the chain. A converter that fails returns false and lets
		// the later ones try.
		if (meteoFZJ.process(file)) return true;
		if (zexpSplitter.process(file)) return true;
		if (soilCanScaleDataSplitter.process(file)) return true;
		if (soilCanSensorDataSplitter.process(file)) return true;
		if (soilCanSystemDataSplitter.process(file)) return true;
		if (g2dConverter.process(file)) return true;
		if (snsvroSplitter.process(file)) return true;
		if (nullNullNullConverter.process(file)) return true;
		if (dbdConverter.process(file)) return true;
		
		return false;
	}
}
