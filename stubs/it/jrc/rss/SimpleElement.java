// Stand-in for the maker's news library (it.jrc.rss), which can't be had:
// an element of a news item, with its name, its text value and its attributes.
package it.jrc.rss;

import java.util.HashMap;
import java.util.Map;

public class SimpleElement {

	private final String _name;
	private final String _value;
	private final Map<String, String> _attributes = new HashMap<String, String>();

	public SimpleElement(String name, String value) {
		_name = name;
		_value = value;
	}

	public void addAttribute(String name, String value) {
		_attributes.put(name, value);
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	// null when absent
	public String getAttributeValue(String name) {
		return _attributes.get(name);
	}
}
