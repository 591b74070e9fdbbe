/*
 * Expects HasArabicStart to look only at the first argument: true when it starts with al- or el-,
 * false for an empty first argument, for no arguments, or for a null array.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HasArabicStartTest {

	@Test
	public void trueForAFirstArgumentStartingWithAlOrEl() {
		BooleanOperator operator = new HasArabicStart();
		assertTrue(operator.computeValue(new String[] { "al-Maliki", "Bad Ems" }));
		assertTrue(operator.computeValue(new String[] { "el-Baradei" }));
		assertFalse(operator.computeValue(new String[] { "Bad Ems", "al-Maliki" }));
		assertFalse(operator.computeValue(new String[] { "" }));
		assertFalse(operator.computeValue(new String[0]));
		assertFalse(operator.computeValue(null));
	}
}
