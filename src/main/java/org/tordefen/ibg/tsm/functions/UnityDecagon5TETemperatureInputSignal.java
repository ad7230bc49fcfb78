/*
 * Uses the logger-only UnityRemoveWrongInputs constructor; convert is inherited unchanged, nothing
 * overridden.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;

public class UnityDecagon5TETemperatureInputSignal extends UnityRemoveWrongInputs {
	public UnityDecagon5TETemperatureInputSignal(Logger logger) {
		super(logger);
	}
}
