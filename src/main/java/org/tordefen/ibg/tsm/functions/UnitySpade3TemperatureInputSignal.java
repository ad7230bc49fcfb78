/*
 * Filter Spade3Temperature runs before its linear map; uses the logger-only UnityRemoveWrongInputs
 * constructor.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;

public class UnitySpade3TemperatureInputSignal extends UnityRemoveWrongInputs {
	public UnitySpade3TemperatureInputSignal(Logger logger) {
		super(logger);
	}
}
