/*
 * one text's results, stored per module name, plus the latest grammar result; each add replaces
 * whatever was stored before.
 */
package it.jrc.lt.regexpfs.results;

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;

import java.util.HashMap;
import java.util.Map;

// the results for one text; the grammar's result is handed in by the engine that runs the grammar
public final class ResultPool {

	private final Map<String, InputFSArrayList> _results = new HashMap<String, InputFSArrayList>();
	/**
	 * null until a grammar result is handed in.
	 */
	private InputFSDArrayList _lastgrammarresult;

	public void addResultsForModule(String moduleName, InputFSArrayList results) {
		_results.put(moduleName, results);
	}

	public InputFSArrayList getMostRecentResultsForModule(String moduleName) {
		return _results.get(moduleName);
	}

	/**
	 * current and most recent results are the same list here; both give null for a module that
	 * stored nothing.
	 */
	public InputFSArrayList getCurrentResultsForModule(String moduleName) {
		return getMostRecentResultsForModule(moduleName);
	}

	public void addGrammarResult(InputFSDArrayList grammarResult) {
		_lastgrammarresult = grammarResult;
	}

	public InputFSDArrayList getLastGrammarResult() {
		return _lastgrammarresult;
	}
}
