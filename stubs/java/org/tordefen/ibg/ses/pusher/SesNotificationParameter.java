/*
 * Stand-in for the client of the Sensor Event Service (SES, a separate server): what a notification says.
 */
package org.tordefen.ibg.ses.pusher;

/**
 * The content of a notification.
 */
public class SesNotificationParameter {

	private final String text;

	/**
	 * @param category kind of event
	 * @param message the text of the event
	 * @param value the value that caused the event
	 * @param secondValue a second value, NaN if none
	 * @param extra further text
	 */
	public SesNotificationParameter(SesEventCategory category, String message, double value, double secondValue, String extra) {
		text = category + " \"" + message + "\" value " + value + " " + secondValue + " " + extra;
	}

	@Override
	public String toString() {
		return text;
	}
}
