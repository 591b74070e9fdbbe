// Stand-in for the maker's matcher library (it.jrc.lt.core.component.matcher), which can't be had:
// one match, start and end inclusive, with its own copy of its pattern's attributes.
package it.jrc.lt.core.component.matcher;

import java.util.ArrayList;
import java.util.List;

public final class BasicMatchItem {

	private final int _start;
	private final int _end;
	private final List<String> _attributes;	// name, value, name, value...

	BasicMatchItem(int start, int end, List<String> attributes) {
		_start = start;
		_end = end;
		_attributes = new ArrayList<String>(attributes);
	}

	public int getStart() {
		return _start;
	}

	public int getEnd() {
		return _end;
	}

	public String getText(char[] text) {
		return new String(text, _start, _end - _start + 1);
	}

	public List<String> getAttributes() {
		return _attributes;
	}

	public String getAttributeValue(String name) {
		for (int i = 0; i < _attributes.size(); i += 2) {
			if (_attributes.get(i).equals(name)) {
				return _attributes.get(i + 1);
			}
		}
		return null;
	}

	public void addAttribute(String name, String value) {
		_attributes.add(name);
		_attributes.add(value);
	}
}
