/*
 * Tests the matcher module over patterns.txt. Every match of every pattern becomes a patternmatch
 * structure, and with Inherit=KIND the matches starting at or inside another match take that
 * match's KIND. A shared matcher's matches are added to every matcher, and missing files or
 * undeclared attributes are refused.
 */
package it.jrc.lt.regexpfs.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.Arrays;

import org.junit.Test;

public class CorleoneMatcherTest extends ModuleFixture {

	@Test
	public void marksEveryMatchAndInheritsToTheMatchesAtItsStartOrInside() throws Exception {
		Module matcher = start(MATCHER);
		// Bad at 11..13 and Ems at 15..17 lie within Bad Ems at 11..17 and show its KIND=spa,
		// while Floods and Koblenz get no KIND.
		assertEquals(Arrays.asList(
			"patternmatch(0,5) SURFACE=Floods",
			"patternmatch(11,13) SURFACE=Bad KIND=spa",
			"patternmatch(11,17) SURFACE=Bad Ems KIND=spa",
			"patternmatch(15,17) SURFACE=Ems KIND=spa",
			"patternmatch(23,29) SURFACE=Koblenz",
			"patternmatch(37,43) SURFACE=Koblenz"),
			strings(matcher, matcher.process(TEXT, new ResultPool())));
	}

	@Test
	public void everyMatcherAddsTheSharedMatchersMatches() throws Exception {
		// A shared matcher without a PatternFile must throw from initialize.
		try {
			CorleoneMatcher.getInstance().initialize(write("shared.properties", "TypeFile=$ROOT$/types.txt"));
			fail("shared matcher initialised without a PatternFile");
		} catch (Exception expected) {
		}
		// Once this shared instance is initialised, a matcher started afterwards also reports its
		// matches, here Heavy and rain.
		CorleoneMatcher.getInstance().initialize(write("shared.properties",
			"MODULE.NAME=shared", "TypeFile=$ROOT$/types.txt", "PatternFile=$ROOT$/shared-patterns.txt"));
		Module matcher = start(MATCHER);
		assertEquals(Arrays.asList("patternmatch(0,4) SURFACE=Heavy", "patternmatch(6,9) SURFACE=rain KIND=weather"),
			strings(matcher, matcher.process("Heavy rain.".toCharArray(), new ResultPool())));
	}

	@Test
	public void refusesAMissingFileOrAnUndeclaredAttribute() throws Exception {
		assertRefused(MATCHER.replace("TypeFile", "Type"));
		assertRefused(MATCHER, "TypeFile=$ROOT$/none.txt");
		assertRefused(MATCHER.replace("PatternFile", "Pattern"));
		assertRefused(MATCHER, "PatternFile=$ROOT$/none.txt");
		// write returns the file's path, so the pattern file is named directly rather than through
		// $ROOT$; COLOR is an attribute that types.txt does not declare.
		assertRefused(MATCHER, "PatternFile=" + write("undeclared.txt", "Bad\tCOLOR=red"));
		CorleoneMatcher.term();	// the type file is read again only after term()
		assertRefused(MATCHER, "TypeFile=" + write("nosurface.txt", "patternmatch := [KIND]"));
	}
}
