/*
 * one shared comparator that orders feature structures by position, earliest start first.
 */
package it.jrc.lt.regexpfs;

import java.util.Comparator;

// orders by start, then by end
public final class InputFeatureStructureComparator implements Comparator<InputFeatureStructure> {

	private static final InputFeatureStructureComparator _instance = new InputFeatureStructureComparator();

	public static InputFeatureStructureComparator getInstance() {
		return _instance;
	}

	public int compare(InputFeatureStructure o0, InputFeatureStructure o1) {
		// e.g. spans (0,29) and (0,14) tie on start, so the one ending at 14 sorts first;
		// Integer.compare avoids overflow from subtraction.
		if (o0.getStart() != o1.getStart()) {
			return Integer.compare(o0.getStart(), o1.getStart());
		}
		return Integer.compare(o0.getEnd(), o1.getEnd());
	}
}
