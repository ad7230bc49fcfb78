package org.tordefen.ibg.tsm.preprocessing;

import org.tordefen.ibg.commons.LockedFile;

public class LocalPreprocessor extends Preprocessor{
/**
	 * @param file LockedFile to process
	 * @return true, if some processing happened
	 * @throws Exception 
	 */
	@Override
	public boolean process(LockedFile file) throws Exception{
		try{
			if(super.process(file)){
				return true;
			}
			MeteoFZJ meteoFZJ = new MeteoFZJ();
			ZEXPSplitter zexpSplitter = new ZEXPSplitter();
			G2DConverter g2dConverter = new G2DConverter();
			SNSVROSplitter snsvroSplitter = new SNSVROSplitter();
			
			if(meteoFZJ.process(file)){
				return true;
			}else if(zexpSplitter.process(file)){
				return true;
			}else if(g2dConverter.process(file)){
				return true;
			}else if(snsvroSplitter.process(file)){
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
}
