/*
 * Stand-in for the client of the Sensor Event Service (SES, a separate server) that pushes notifications to it:
 * it logs (log4j) the notification it would push.
 */
package org.tordefen.ibg.ses.pusher;

import java.util.Date;

import org.apache.log4j.Logger;
import org.tordefen.ibg.ses.FeatureOfInterest;

/**
 * Pushes notifications to the SES; here it logs them.
 */
public class SesNotification {

	private static final SesNotification instance = new SesNotification();

	private final Logger logger = Logger.getLogger(SesNotification.class);

	/**
	 * @return the client, or null when no SES is configured
	 */
	public static SesNotification getInstance() {
		return instance;
	}

	/**
	 * Pushes a notification; the stand-in logs it.
	 * @param timestamp time of the event
	 * @param siteCode code of the site
	 * @param sampleCode code of the sample
	 * @param featureOfInterest the site
	 * @param parameter what the notification says
	 * @throws Exception when the notification can not be pushed
	 */
	public void notify(Date timestamp, String siteCode, String sampleCode, FeatureOfInterest featureOfInterest,
			SesNotificationParameter parameter) throws Exception {
		logger.info("SES notification " + timestamp + " " + siteCode + " " + sampleCode + " " + featureOfInterest + ": " + parameter);
	}
}
