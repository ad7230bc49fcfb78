/*
 * Stand-in for the client of the Sensor Event Service (SES, a separate server): the feature of interest (the site)
 * a notification is about.
 */
package org.tordefen.ibg.ses;

/**
 * The site a notification is about.
 */
public class FeatureOfInterest {

	private final String text;

	/**
	 * @param longitude longitude of the site
	 * @param latitude latitude of the site
	 * @param srsid the spatial reference of longitude and latitude
	 * @param siteCode the code of the site
	 * @param siteName the name of the site
	 */
	public FeatureOfInterest(Double longitude, Double latitude, Integer srsid, String siteCode, String siteName) {
		text = siteCode + " (" + siteName + ") at " + longitude + "," + latitude + " EPSG:" + srsid;
	}

	@Override
	public String toString() {
		return text;
	}
}
