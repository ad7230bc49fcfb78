/*
 * Sets up UnityRemoveWrongInputs with the logger, 0.2 and null; convert is inherited.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;

public class UnityDecagon5TEMoistureInputSignal extends UnityRemoveWrongInputs {
	public UnityDecagon5TEMoistureInputSignal(Logger logger) {
		super(logger, 0.2, null);
	}
}
