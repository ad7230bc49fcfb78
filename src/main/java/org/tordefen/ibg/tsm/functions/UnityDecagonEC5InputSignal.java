/*
 * Sets up UnityRemoveWrongInputs with the logger, 0.2 and null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;

public class UnityDecagonEC5InputSignal extends UnityRemoveWrongInputs {
	public UnityDecagonEC5InputSignal(Logger logger) {
		super(logger, 0.2, null);
	}
}
