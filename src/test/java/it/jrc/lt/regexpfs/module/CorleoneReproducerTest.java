/*
 * Tests the reproducer module. Each numbered Reproduce instruction copies the structures of a
 * source module and type into a target type. It takes the listed attribute from a pooled structure
 * that covers each copy, or the default when none covers it. Unknown types or attributes and
 * mismatched attribute layouts are refused.
 */
package it.jrc.lt.regexpfs.module;

import static org.junit.Assert.assertEquals;

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.Arrays;

import org.junit.Test;

public class CorleoneReproducerTest extends ModuleFixture {

	private static final String REPRODUCER = "MODULE.CLASS=CorleoneReproducer\nMODULE.NAME=reproducer\nTypeFile=$ROOT$/types.txt\n"
		+ "Reproduce.1.type=spa\nReproduce.1.source=external place\n"
		+ "Reproduce.1.inherit=matcher patternmatch KIND\nReproduce.1.defaults=KIND none\n"
		+ "Reproduce.2.type=patternmatch\nReproduce.2.source=matcher patternmatch\n"
		+ "Reproduce.2.inherit=matcher patternmatch KIND\nReproduce.2.defaults=KIND town";

	@Test
	public void copiesInheritsFromTheCoveringStructureAndFillsTheDefaults() throws Exception {
		Module external = start(EXTERNAL);
		Module matcher = start(MATCHER);
		Module reproducer = start(REPRODUCER);
		CorleoneExternal.setData(entities());
		ResultPool pool = new ResultPool();
		external.process(TEXT, pool);
		InputFSArrayList matches = matcher.process(TEXT, pool);
		// The place at 11..17 is covered by the match Bad Ems and takes its KIND=spa. The Koblenz
		// matches carry no KIND, so both Koblenz places get the default none.
		assertEquals(Arrays.asList(
			"spa(11,17) NAME=Bad Ems ID=1 KIND=spa",
			"spa(23,29) NAME=Koblenz ID=2 KIND=none",
			"spa(37,43) NAME=Koblenz ID=2 KIND=none"),
			strings(reproducer, reproducer.process(TEXT, pool)));
		// the second instruction works on the matcher's results in place
		assertEquals(Arrays.asList(
			"patternmatch(0,5) SURFACE=Floods KIND=town",
			"patternmatch(11,13) SURFACE=Bad KIND=spa",
			"patternmatch(11,17) SURFACE=Bad Ems KIND=spa",
			"patternmatch(15,17) SURFACE=Ems KIND=spa",
			"patternmatch(23,29) SURFACE=Koblenz KIND=town",
			"patternmatch(37,43) SURFACE=Koblenz KIND=town"),
			strings(matcher, matches));
	}

	@Test
	public void inheritsFromACoveringStructureBeyondAShorterOneThatEnded() throws Exception {
		// The first pattern matches 11..43 with KIND=region, and the plain Ems pattern adds a
		// shorter match at 15..17 that ends before either Koblenz.
		write("region-patterns.txt", "Bad Ems and Koblenz, then Koblenz\tKIND=region", "Ems");
		Module external = start(EXTERNAL);
		Module matcher = start(MATCHER, "PatternFile=$ROOT$/region-patterns.txt");
		Module reproducer = start(REPRODUCER);
		CorleoneExternal.setData(entities());
		ResultPool pool = new ResultPool();
		external.process(TEXT, pool);
		matcher.process(TEXT, pool);
		// Both Koblenz places still find the long region match covering them after the Ems match
		// has ended.
		assertEquals(Arrays.asList(
			"spa(11,17) NAME=Bad Ems ID=1 KIND=region",
			"spa(23,29) NAME=Koblenz ID=2 KIND=region",
			"spa(37,43) NAME=Koblenz ID=2 KIND=region"),
			strings(reproducer, reproducer.process(TEXT, pool)));
	}

	@Test
	public void refusesUnknownTypesAndAttributesAndOtherLeadingAttributes() {
		assertRefused(REPRODUCER, "Reproduce.1.type=town");
		assertRefused(REPRODUCER, "Reproduce.1.defaults=COLOR none");
		assertRefused(REPRODUCER, "Reproduce.1.inherit=matcher patternmatch SURFACE");
		// According to the printed outputs, spa starts with place's NAME and ID but patternmatch
		// starts with SURFACE, so copying patternmatch into spa is refused.
		assertRefused(REPRODUCER, "Reproduce.1.source=matcher patternmatch");
	}
}
