/*
 * a list of lists of feature structures, which can be flattened into one list sorted by position.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

// a grammar's result
public class InputFSDArrayList extends ArrayList<InputFSArrayList> {

	private static final long serialVersionUID = 1L;

	public InputFSArrayList convertToFlatList() {
		InputFSArrayList result = new InputFSArrayList();
		for (InputFSArrayList ifsal : this) {
			result.addAll(ifsal);
		}
		// the sort is stable, so equal spans keep the order of their inner lists.
		result.sort(InputFeatureStructureComparator.getInstance());
		return result;
	}
}
