/*
 * Tests the dropper. Given Drop.1.when=spa and Drop.1.from=matcher, it is expected to empty the
 * values of the matcher's pooled structures that overlap a grammar's spa structure, except one
 * with exactly its span. It must also refuse a type unknown to types.txt.
 */
package it.jrc.lt.regexpfs.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.Arrays;

import org.junit.Test;

public class CorleoneDropperTest extends ModuleFixture {

	private static final String DROPPER = "MODULE.CLASS=CorleoneDropper\nMODULE.NAME=dropper\nTypeFile=$ROOT$/types.txt\n"
		+ "Drop.1.when=spa\nDrop.1.from=matcher";

	@Test
	public void dropsWhatOverlapsTheGrammarsStructureWithoutItsSpan() throws Exception {
		Module matcher = start(MATCHER);
		Module dropper = start(DROPPER);
		ResultPool pool = new ResultPool();
		pool.addGrammarResult(grammarResult(2, 11, 17));	// spa, third type of types.txt, over "Bad Ems"
		try {
			// Before the matcher has pooled results, the dropper must fail with an AssertionError;
			// an Exception would escape this catch and fail the test.
			dropper.process(TEXT, pool);
			fail("dropped from a module without results");
		} catch (AssertionError expected) {
		}
		InputFSArrayList matches = matcher.process(TEXT, pool);
		dropper.process(TEXT, pool);
		// The two matches inside 11..17 now print without attributes, the match spanning exactly
		// 11,17 keeps SURFACE and KIND, and the matches outside are untouched.
		assertEquals(Arrays.asList(
			"patternmatch(0,5) SURFACE=Floods",
			"patternmatch(11,13)",
			"patternmatch(11,17) SURFACE=Bad Ems KIND=spa",
			"patternmatch(15,17)",
			"patternmatch(23,29) SURFACE=Koblenz",
			"patternmatch(37,43) SURFACE=Koblenz"),
			strings(matcher, matches));
	}

	@Test
	public void refusesAnUnknownType() {
		assertRefused(DROPPER, "Drop.1.when=town");
	}

	/**
	 * Wraps one structure of the given type index and span in the nested list form a grammar
	 * result takes.
	 */
	private static InputFSDArrayList grammarResult(int type, int start, int end) {
		InputFeatureStructure ifs = new InputFeatureStructure();
		ifs.setType((short) type);
		ifs.setPosition(start, end);
		InputFSArrayList found = new InputFSArrayList();
		found.add(ifs);
		InputFSDArrayList result = new InputFSDArrayList();
		result.add(found);
		return result;
	}
}
