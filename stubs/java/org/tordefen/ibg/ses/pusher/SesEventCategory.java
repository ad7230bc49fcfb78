/*
 * Stand-in for the client of the Sensor Event Service (SES, a separate server): the kinds of event it is told of.
 */
package org.tordefen.ibg.ses.pusher;

/**
 * Kind of an event pushed to the SES.
 */
public enum SesEventCategory {
	/** a new autosampler sample */
	AUTOSAMPLER
}
