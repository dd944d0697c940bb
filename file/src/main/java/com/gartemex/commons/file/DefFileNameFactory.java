/*
 * Supplies file names as random version-4 UUID strings, different on each call.
 */
package com.gartemex.commons.file;

import java.util.UUID;

public class DefFileNameFactory implements IFileNameFactory {

	@Override
	public String createName() {
		return UUID.randomUUID().toString();
	}

}
