// Stand-in for the maker's matcher library (it.jrc.lt.core.component.matcher), which can't be had:
// a matcher marks every match of the patterns of its PatternFile in a text.
package it.jrc.lt.core.component.matcher;

import it.jrc.lt.core.component.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractMatcher {

	public static AbstractMatcher createInstance(String name) {
		if ("basicMatcher".equals(name)) {
			return new BasicMatcher();
		}
		throw new IllegalArgumentException("no matcher [" + name + "]");
	}

	// reads the PatternFile; true on success
	public abstract boolean applySettings(Configuration configuration);

	public abstract boolean hasBeenInitialized();

	// each pattern mapped to its attributes: name, value, name, value...
	public abstract Map<String, List<String>> getAttributes();

	public abstract ArrayList<BasicMatchItem> mark(String text);
}
