package it.jrc.lt.regexpfs.booleanOperator;

// an operator that a grammar calls on the values of a feature structure
public abstract class BooleanOperator {

	public abstract boolean computeValue(String[] args);

	public abstract String getName();
}
