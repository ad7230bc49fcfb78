/*
 * Filter that both Spade3 moisture zone conversions run first, set up with 0.2 and null.
 */
package org.tordefen.ibg.tsm.functions;

import org.apache.log4j.Logger;

public class UnitySpade3MoistureInputSignal extends UnityRemoveWrongInputs {
	public UnitySpade3MoistureInputSignal(Logger logger) {
		super(logger,0.2,null);
	}
}
