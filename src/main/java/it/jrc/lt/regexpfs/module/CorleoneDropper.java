/*
 * Marks other modules' results as dropped where they partly overlap grammar results of chosen
 * types. initialize builds a shared instruction list once from numbered Drop properties.
 * performTask packs the last grammar result and each instruction's source list into an array, and
 * convertResult resets overlapping source structures to type 0 and resorts those lists in place.
 * term clears the list so the next initialize rebuilds it.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureComparator;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class CorleoneDropper extends Module {
	
	/**
	 * Shared by all instances; null before a successful initialize and after term, so performTask
	 * and convertResult depend on initialize having succeeded.
	 */
	private static List<Instruction> _instructions;
	
	protected CorleoneDropper() {
		
	}
	
	protected boolean initialize() {
		Properties myProperties = getModulesConfiguration();
		Configuration myConfig = Configuration.initializeFrom(myProperties);
		if (myConfig.isNull()) {
			Module.loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
			return false;
		}

		synchronized (Runtime.getRuntime()) {

			if (_instructions == null) {

				String typefile = myProperties.getProperty("TypeFile");
				if(typefile == null) {
					Module.loggerMessage("Missing property [TypeFile] in configuration file of the module [" + getComponentName() + "]");
					return false;
				} else {
					if(!new File(typefile).exists()) {
						Module.loggerMessage("property [TypeFile] in configuration file of the module [" + getComponentName() + "] refers to a file [" + typefile + "] that doesn't exist");
						return false;
					}
				}

				Map<String, ArrayList<String>> mta = new LinkedHashMap<String, ArrayList<String>>();
				boolean b = CorleoneExternal.loadTypesFromFile(getComponentName(), typefile, mta);
				if (!b) {
					Module.loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
					return false;
				}

				List<Instruction> instructions = new ArrayList<Instruction>();
				// Reads Drop.1, Drop.2 and so on up to the first missing when key, so a gap ends
				// the list; an unknown when type fails the whole initialization.
				for (int i = 1; ; i++) {
					String dwhen = myProperties.getProperty("Drop." + i + ".when");
					String dfrom = myProperties.getProperty("Drop." + i + ".from");
					if (dwhen == null) {
						break;
					} else {
						if (!mta.containsKey(dwhen)) {
							Module.loggerMessage("property [Drop." + i + ".when] in configuration file of the module [" + getComponentName() + "] refers to a type [" + dwhen + "] that doesn't exist");
							return false;
						}

						Instruction ins = new Instruction();

						// The type id is the when type's position in type-file order, e.g. with
						// types A, B, C in the file, Drop.1.when=C gives id 2.
						int idx = 0;
						for (String s : mta.keySet()) {
							if (dwhen.equals(s)) {
								break;
							}
							idx++;
						}
						ins._whentypeid = (short) idx;
						ins._frommodulename = dfrom;
						
						instructions.add(ins);
					}
				}

				_instructions = instructions;
			
			}
		
		}
		
		return true;
	}

	public static void term() {
		_instructions = null;
	}
	
	/**
	 * Declares no types or attributes of its own; its only effect is on other modules' lists.
	 */
	protected ArrayList<String> getTypes() {
		return new ArrayList<String>();
	}
	
	protected ArrayList<String> getAttributeNames(String type) {
		return new ArrayList<String>();
	}
	
	protected Object performTask(char[] inputText, ResultPool resultPool) throws ProcessingException {
		
		List<Object> result = new ArrayList<Object>();
		
		// Slot 0 holds the grammar result and slot 1 + i the source list of instruction i, the
		// layout convertResult reads back.
		result.add(resultPool.getLastGrammarResult());
		
		for (Instruction ins : _instructions) {
			InputFSArrayList ifsal = resultPool.getMostRecentResultsForModule(ins._frommodulename);
			if (ifsal == null) {
				throw new AssertionError("CorleoneDropper instruction expects to find results for module [" + ins._frommodulename + "] but there was no result for such module");
			}
			result.add(ifsal);
		}

		return result.toArray();
	}
	
	/**
	 * Always returns null; its work is the in-place change to the source lists received in the
	 * array.
	 */
	protected InputFSArrayList convertResult(Object obj, char[] inputText) {
		if (obj == null) {
			return null;
		}

		Object[] aobj = (Object[]) obj;

		InputFSDArrayList ifsdal = (InputFSDArrayList) aobj[0];
		InputFSArrayList ifsal = ifsdal.convertToFlatList();

		Map<String, InputFSArrayList> m = new HashMap<String, InputFSArrayList>();
		
		for (int i = 0; i < _instructions.size(); i++) {
			Instruction ins = _instructions.get(i);
			m.put(ins._frommodulename, (InputFSArrayList) aobj[1 + i]);
		}

		for (int i = 0; i < _instructions.size(); i++) {
			Instruction ins = _instructions.get(i);

			// Keeps only grammar structures of the when type, sorted by start, so the walk below
			// moves forward through both lists.
			List<InputFeatureStructure> lifs = new ArrayList<InputFeatureStructure>();
			for (int j = 0; j < ifsal.size(); j++) {
				InputFeatureStructure ifs = ifsal.get(j);
				if (ins._whentypeid == ifs.getType()) {
					lifs.add(ifs);
				}
			}

			Collections.sort(lifs, new Comparator<InputFeatureStructure>() {
				public int compare(InputFeatureStructure o0, InputFeatureStructure o1) {
					return o0.getStart() - o1.getStart();
				}
			});
			
			List<Integer> ldrop = new ArrayList<Integer>();

			InputFSArrayList ifsaldrop = m.get(ins._frommodulename);
			// k is never reset, so the walk assumes the source list is ordered by start. Example:
			// grammar span 10..20 against source spans 10..20, 15..25 and 21..30 marks only
			// 15..25, since 10..20 is the identical span and 21..30 starts past the end and stops
			// the walk.
			int k = 0;
			for (int j = 0; j < lifs.size(); j++) {
				InputFeatureStructure ifs = lifs.get(j);

				for (; k < ifsaldrop.size(); k++) {
					InputFeatureStructure ifsdrop = ifsaldrop.get(k);
					
					if (ifsdrop.getStart() > ifs.getEnd()) {
						break;
					}

					if (ifsdrop.getEnd() >= ifs.getStart()) {
						if (ifsdrop.getStart() != ifs.getStart() || ifsdrop.getEnd() != ifs.getEnd()) {
							ldrop.add(k);
						}
					}
				}
			}
			
			Collections.reverse(ldrop);

			Set<Integer> lhs = new LinkedHashSet<Integer>(ldrop);

			// A dropped structure keeps its slot but gets type 0 and empty attributes, so indexes
			// stay valid while marking; the sort then reorders the list.
			for (Integer integer : lhs) {
				int d = integer.intValue();
				ifsaldrop.get(d).setType((short) 0);
				ifsaldrop.get(d).initializeAttributes((byte) 0);
			}
			
			ifsaldrop.sort(InputFeatureStructureComparator.getInstance());
		}
		
		return null;
	}
	
	/**
	 * One Drop rule: the grammar type id to match and the module whose results get dropped.
	 */
	private static final class Instruction {
		private short _whentypeid = -1;
		private String _frommodulename = null;
	}
}
