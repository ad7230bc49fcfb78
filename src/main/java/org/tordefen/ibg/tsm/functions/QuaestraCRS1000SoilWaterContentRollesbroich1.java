package org.tordefen.ibg.tsm.functions;

/**
 * Calculate soil water content using Inot: 
 * theta = 100 * (0.0808/(Inow/INOT - 0.372)-0.115);
 * Reference count rate: cph(1129)
 */
public class QuaestraCRS1000SoilWaterContentRollesbroich1 extends QuaestraCRS1000SoilWaterContent{
	public QuaestraCRS1000SoilWaterContentRollesbroich1() {
		// Site value passed as INOT. Changing it shifts every water content for this site.
		super(1129);
	}
}
