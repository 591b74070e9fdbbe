// Runs the four modules and the HasArabicStart operator on one sentence, doing the part of the
// rule engine that is not in this project: it starts the modules, hands them the text and a result
// pool, and hands in the result a grammar would have found. From the project's root:
//   mvn -q compile && java -cp target/classes example/Example.java

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.booleanOperator.HasArabicStart;
import it.jrc.lt.regexpfs.module.CorleoneExternal;
import it.jrc.lt.regexpfs.module.CorleoneMatcher;
import it.jrc.lt.regexpfs.module.Module;
import it.jrc.lt.regexpfs.results.ResultPool;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Example {

	public static void main(String[] args) throws Exception {
		char[] text = "Prime Minister Nouri al-Maliki met President Barack Obama in Washington.".toCharArray();

		CorleoneMatcher.getInstance().initialize("example/shared.properties");
		Module external = Module.createInstance("example/external.properties");
		Module matcher = Module.createInstance("example/matcher.properties");
		Module reproducer = Module.createInstance("example/reproducer.properties");
		Module dropper = Module.createInstance("example/dropper.properties");

		// the entities of a news item; the location is not taken, the last one has no position
		ArrayList<SimpleElement> entities = new ArrayList<SimpleElement>();
		entities.add(entity("person", "15", "1", "Nouri al-Maliki"));
		entities.add(entity("person", "45", "2", "Barack Obama"));
		entities.add(entity("location", "61", "3", "Washington"));
		entities.add(entity("person", null, "4", "Maliki"));
		CorleoneExternal.setData(entities);

		ResultPool pool = new ResultPool();
		print(external, external.process(text, pool));
		InputFSArrayList matches = matcher.process(text, pool);
		print(matcher, matches);
		print(reproducer, reproducer.process(text, pool));

		HasArabicStart operator = new HasArabicStart();
		for (InputFeatureStructure ifs : matches) {
			String surface = ifs.getValue(0);	// SURFACE is the first attribute of patternmatch
			System.out.println(operator.getName() + "(" + surface + ") = " + operator.computeValue(new String[] { surface }));
		}

		// a grammar found a leader over "Prime Minister Nouri al-Maliki": the matches inside it are dropped
		Map<String, ArrayList<String>> types = new LinkedHashMap<String, ArrayList<String>>();
		CorleoneExternal.loadTypesFromFile("example", "example/types.txt", types);
		InputFeatureStructure leader = new InputFeatureStructure();
		leader.setType((short) new ArrayList<String>(types.keySet()).indexOf("leader"));
		leader.setPosition(0, 29);
		InputFSArrayList found = new InputFSArrayList();
		found.add(leader);
		InputFSDArrayList grammarresult = new InputFSDArrayList();
		grammarresult.add(found);
		pool.addGrammarResult(grammarresult);
		dropper.process(text, pool);
		print(matcher, matches);
	}

	private static SimpleElement entity(String type, String pos, String id, String name) {
		SimpleElement se = new SimpleElement("entity", name);
		se.addAttribute("type", type);
		if (pos != null) {
			se.addAttribute("pos", pos);
		}
		se.addAttribute("id", id);
		return se;
	}

	private static void print(Module module, InputFSArrayList result) {
		System.out.println(module.getComponentName() + ":");
		for (InputFeatureStructure ifs : result) {
			System.out.println("  " + module.toString(ifs));
		}
	}
}
