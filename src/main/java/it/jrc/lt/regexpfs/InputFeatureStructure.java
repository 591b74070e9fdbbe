package it.jrc.lt.regexpfs;

import java.util.Arrays;

// one annotation of the text: start and end are character offsets, both inclusive
public final class InputFeatureStructure {

	public static final int UNBOUND = -1;	// no grammar rule made it

	private int _ruleid = UNBOUND;
	private short _type = -1;
	private int _start;
	private int _end;
	private String[] _values = new String[0];

	public void setRuleID(int ruleid) {
		_ruleid = ruleid;
	}

	public void setType(short type) {
		_type = type;
	}

	public short getType() {
		return _type;
	}

	public void setPosition(int start, int end) {
		_start = start;
		_end = end;
	}

	public int getStart() {
		return _start;
	}

	public int getEnd() {
		return _end;
	}

	public void initializeAttributes(byte size) {
		_values = new String[size];
	}

	public void setAttributes(byte size, String[] values) {
		_values = Arrays.copyOf(values, size);
	}

	public void setAttribute(int idx, String value) {
		_values[idx] = value;
	}

	// null when the structure holds no value there
	public String getValue(int idx) {
		return idx < _values.length ? _values[idx] : null;
	}
}
