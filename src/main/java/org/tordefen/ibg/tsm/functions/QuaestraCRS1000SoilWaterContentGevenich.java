package org.tordefen.ibg.tsm.functions;

/**
 * Calculate soil water content using Inot: 
 * theta = 100 * (0.0808/(Inow/INOT - 0.372)-0.115);
 * Reference count rate: cph(1018)
 */
public class QuaestraCRS1000SoilWaterContentGevenich extends QuaestraCRS1000SoilWaterContent{
	
	public QuaestraCRS1000SoilWaterContentGevenich() {
		// Site value passed as INOT. Changing it shifts every water content for this site.
		super(1018);
	}
}
