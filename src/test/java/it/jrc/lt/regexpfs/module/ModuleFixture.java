/*
 * Shared setup for the module tests. Configurations are written as files into target/test-classes,
 * beside types.txt and patterns.txt, so $ROOT$ points at the test data, and modules are started
 * from them through Module.createInstance. After each test, every module class's term() clears its
 * static state so it does not reach the next test.
 */
package it.jrc.lt.regexpfs.module;

import static org.junit.Assert.fail;

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;

// starts modules from configuration files written beside the test data (types.txt, patterns.txt)
abstract class ModuleFixture {

	/**
	 * Bad Ems spans 11..17 and Koblenz 23..29 and 37..43, the offsets the tests' expected strings
	 * use.
	 */
	static final char[] TEXT = "Floods hit Bad Ems and Koblenz, then Koblenz again.".toCharArray();

	static final String MATCHER = "MODULE.CLASS=CorleoneMatcher\nMODULE.NAME=matcher\n"
		+ "TypeFile=$ROOT$/types.txt\nPatternFile=$ROOT$/patterns.txt\nInherit=KIND";

	static final String EXTERNAL = "MODULE.CLASS=CorleoneExternal\nMODULE.NAME=external\nTypeFile=$ROOT$/types.txt\n"
		+ "External.1=entity(type=place)=place,pos=$START,$value=$LENGTH,$text=NAME,id=ID";

	@After
	public void term() {
		CorleoneExternal.term();
		CorleoneMatcher.term();
		CorleoneReproducer.term();
		CorleoneDropper.term();
	}

	static String write(String name, String... lines) throws IOException {
		// Each call overwrites the file of that name, so every start reuses one module.properties.
		File file = new File("target/test-classes", name);
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file.getPath();
	}

	static Module start(String... lines) throws Exception {
		return Module.createInstance(write("module.properties", lines));
	}

	// a later line of the configuration overrides an earlier one
	static void assertRefused(String... lines) {
		try {
			start(lines);
		} catch (Exception expected) {
			// Any Exception counts as a refusal, while an AssertionError or another Error is not
			// caught.
			return;
		}
		fail("accepted " + Arrays.toString(lines));
	}

	static List<String> strings(Module module, InputFSArrayList result) {
		List<String> strings = new ArrayList<String>();
		for (InputFeatureStructure ifs : result) {
			strings.add(module.toString(ifs));
		}
		return strings;
	}

	// a news item's entities: two places, a person the filter passes over, a place without position
	static ArrayList<SimpleElement> entities() {
		ArrayList<SimpleElement> entities = new ArrayList<SimpleElement>();
		entities.add(entity("place", "11", "1", "Bad Ems"));
		// Two comma-separated positions in one pos give Koblenz two structures.
		entities.add(entity("place", "23,37", "2", "Koblenz"));
		entities.add(entity("person", "0", "3", "Floods"));
		entities.add(entity("place", null, "4", "Ems"));
		return entities;
	}

	private static SimpleElement entity(String type, String pos, String id, String value) {
		SimpleElement se = new SimpleElement("entity", value);
		se.addAttribute("type", type);
		if (pos != null) {
			se.addAttribute("pos", pos);
		}
		se.addAttribute("id", id);
		return se;
	}
}
