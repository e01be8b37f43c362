/*
 * Lazily builds one shared DLC, running initContext only on creation, and returns it afterwards;
 * getInstance yields null until createInstance runs.
 */
package com.lantatra.dlc;

import com.mivofen.ane.AneLogger;

public class DLCFactory extends DLC {
	private static DLC activeInstance = null;

	public static DLC createInstance() {
		AneLogger.debug("DLCFactory.createInstance");

		if(activeInstance == null) {
			activeInstance = new DLC();
			activeInstance.initContext();
		}

		return activeInstance;
	}

	public static DLC getInstance() {
		return activeInstance;
	}
}
