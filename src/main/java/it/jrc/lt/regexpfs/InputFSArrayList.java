/*
 * a plain list of feature structures; both constructors only defer to ArrayList's own.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

public class InputFSArrayList extends ArrayList<InputFeatureStructure> {

	private static final long serialVersionUID = 1L;

	public InputFSArrayList() {
	}

	public InputFSArrayList(int initialCapacity) {
		super(initialCapacity);
	}
}
