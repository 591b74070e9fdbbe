/*
 * Returns true only when the first argument starts with "al-" or "el-"; a null or empty argument
 * array, or a null or empty first string, gives false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

public class HasArabicStart extends BooleanOperator {

	public boolean computeValue(String[] args) {
		if (args == null) {
			return false;	// nothing passed by the evaluating fs
		} else {
			if (args.length < 1) {
				return false;
			} else {
				if (args[0] == null) {
					return false;
				} else {
					if (args[0].length() < 1) {
						return false;
					} else {
						return
							args[0].startsWith("al-") ||
							args[0].startsWith("el-");
					}
				}
			}
		}
	}

	public String getName() {
		return "HasArabicStart";
	}
}
