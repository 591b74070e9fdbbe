/*
 * Builds modules by reflection from a properties file and runs them. createInstance creates the
 * subclass named by MODULE.CLASS, hands it its name and configuration, then calls its
 * initialize(). process chains performTask and convertResult and stores the structures in the
 * shared ResultPool under the module's name, so modules run later can use them.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public abstract class Module {

	private String _componentname;
	private Properties _modulesconfiguration;

	public static Module createInstance(String configurationfile) throws Exception {
		Properties lprop = loadConfiguration(configurationfile);
		// MODULE.CLASS is a simple name looked up in this package, such as CorleoneMatcher, and
		// that class needs a no-argument constructor.
		Module module = (Module) Class.forName(Module.class.getPackage().getName() + "." + lprop.getProperty("MODULE.CLASS"))
			.getDeclaredConstructor().newInstance();
		module.setComponentName(lprop.getProperty("MODULE.NAME"));
		// This is stored before initialize() so the subclass can read its settings from
		// getModulesConfiguration() while it initializes.
		module._modulesconfiguration = lprop;
		if (!module.initialize()) {
			throw new Exception("cannot initialize(" + configurationfile + ") module [" + module.getComponentName() + "]");
		}
		return module;
	}

	// reads a configuration file, $ROOT$ standing for the file's folder
	static Properties loadConfiguration(String configurationfile) throws IOException {
		Properties prop = new Properties();
		FileInputStream fis = new FileInputStream(configurationfile);
		prop.load(fis);
		fis.close();
		File f = new File(configurationfile);
		Iterator<Object> it=prop.keySet().iterator();
		Properties lprop=new Properties();
		while (it.hasNext()){
			String key=(String) it.next();
			String value=prop.getProperty(key);
			String newValue;
			// Every $ROOT$ becomes the folder part of the given path: for
			// target/test-classes/module.properties, $ROOT$/types.txt becomes
			// target/test-classes/types.txt.
			if (value.contains("$ROOT$"))
				newValue=value.replace("$ROOT$", f.getParent());
			else 
				newValue=value;
			lprop.setProperty(key, newValue);
		}
		return lprop;
	}

	public static void loggerMessage(String message) {
		System.err.println(message);
	}

	public final InputFSArrayList process(char[] inputText, ResultPool resultPool) throws ProcessingException {
		InputFSArrayList result = convertResult(performTask(inputText, resultPool), inputText);
		// A null result is returned without being pooled.
		if (result != null) {
			resultPool.addResultsForModule(getComponentName(), result);
		}
		return result;
	}

	public final String toString(InputFeatureStructure ifs) {
		String type = getTypes().get(ifs.getType());
		StringBuilder sb = new StringBuilder(type).append('(').append(ifs.getStart()).append(',').append(ifs.getEnd()).append(')');
		ArrayList<String> names = getAttributeNames(type);
		// Slot i holds the type's i-th attribute and null slots are skipped, so a structure whose
		// values are all null prints as just patternmatch(11,13).
		for (int i = 0; i < names.size(); i++) {
			String value = ifs.getValue(i);
			if (value != null) {
				sb.append(' ').append(names.get(i)).append('=').append(value);
			}
		}
		return sb.toString();
	}

	public String getComponentName() {
		return _componentname;
	}

	protected void setComponentName(String componentname) {
		_componentname = componentname;
	}

	protected Properties getModulesConfiguration() {
		return _modulesconfiguration;
	}

	protected abstract boolean initialize();

	protected abstract ArrayList<String> getTypes();

	protected abstract ArrayList<String> getAttributeNames(String type);

	protected abstract Object performTask(char[] inputText, ResultPool resultPool) throws ProcessingException;

	protected abstract InputFSArrayList convertResult(Object obj, char[] inputText);
}
