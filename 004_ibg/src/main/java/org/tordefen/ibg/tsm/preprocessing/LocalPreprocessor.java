package org.tordefen.ibg.tsm.preprocessing;

import org.tordefen.ibg.commons.LockedFile;

public class LocalPreprocessor extends Preprocessor{

	@Override
	public boolean process(LockedFile file) throws Exception {
		try {
			if (super.process(file)) return true;
			MeteoFZJ meteoFZJ = new MeteoFZJ();
			ZEXPSplitter zexpSplitter = new ZEXPSplitter();
			SoilCanScaleDataSplitter soilCanScaleDataSplitter = new SoilCanScaleDataSplitter();
			SoilCanSensorDataSplitter soilCanSensorDataSplitter = new SoilCanSensorDataSplitter();
			SoilCanSystemDataSplitter soilCanSystemDataSplitter = new SoilCanSystemDataSplitter();
			G2DConverter g2dConverter = new G2DConverter();
			SNSVROSplitter snsvroSplitter = new SNSVROSplitter();
			
			if (meteoFZJ.process(file)) return true;
			if (zexpSplitter.process(file)) return true;
			if (soilCanScaleDataSplitter.process(file)) return true;
			if (soilCanSensorDataSplitter.process(file)) return true;
			if (soilCanSystemDataSplitter.process(file)) return true;
			if (g2dConverter.process(file)) return true;
			if (snsvroSplitter.process(file)) return true;
			
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

}
