/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/** An ini text read into section/key pairs. */
public final class Config {
	private final Map<String, String> values = new HashMap<>();

	Config(String text) {
		String section = "";
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1);
			else if (line.contains("=")) values.put(section + "/" + line.substring(0, line.indexOf('=')).trim(),
					line.substring(line.indexOf('=') + 1).trim());
		}
	}

	String get(String section, String key) { return values.get(section + "/" + key); }
}
