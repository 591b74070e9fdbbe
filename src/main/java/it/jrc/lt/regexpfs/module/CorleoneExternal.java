/*
 * Turns externally supplied elements into typed feature structures over the input text. initialize
 * reads the type file and numbered External properties once into shared static state: the types
 * used, their attributes, and transformations naming an element, optional filter, target type and
 * attribute mapping. Each thread hands in its elements and an optional start, stop and offset
 * window through setData before performTask, which applies every transformation to each matching
 * element and keeps spans inside the window, shifted by the offset. convertResult returns them as
 * a sorted InputFSArrayList, and term clears the shared state.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureComparator;
import it.jrc.lt.regexpfs.results.ResultPool;
import it.jrc.rss.SimpleElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CorleoneExternal extends Module {

	/**
	 * Types in first-use order across the External properties; the index here is the type id given
	 * to structures, e.g. External.1 using PERSON and External.2 using PLACE gives PLACE id 1.
	 */
	private static ArrayList<String> _types;
	private static Map<String, ArrayList<String>> _attributes;
	private static List<Transformation> _transformations;
	
	protected CorleoneExternal() {

	}

	protected boolean initialize() {
		Properties myProperties = getModulesConfiguration();
		Configuration myConfig = Configuration.initializeFrom(myProperties);
		if (myConfig.isNull()) {
			Module.loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
			return false;
		}

		// Only one thread builds the shared state; the three fields are assigned together at the
		// end, so any failed check leaves them null and a later initialize tries again.
		synchronized (Runtime.getRuntime()) {

			if (_transformations == null) {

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
				boolean b = loadTypesFromFile(getComponentName(), typefile, mta);
				if (!b) {
					Module.loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
					return false;
				}

				ArrayList<String> types = new ArrayList<String>();
				Map<String, ArrayList<String>> attributes = new HashMap<String, ArrayList<String>>();

				List<Transformation> transformations = new ArrayList<Transformation>();
				// Reads External.1, External.2 and so on until the first missing index; each value
				// is a comma-separated list such as
				// entity(kind=Person)=PERSON,pos=$START,len=$LENGTH,name=NAME.
				for (int i = 1; ; i++) {
					String external = myProperties.getProperty("External." + i);
					if (external == null) {
						break;
					} else {
						String[] aexternal = external.split(",");

						if (aexternal.length < 2) {
							Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] is not of the correct format (element=type,attribute=attribute...)");
							return false;
						}

						// For entity(kind=Person)=PERSON, group 1 is entity, groups 3 and 4 are
						// kind and Person, and group 5 is PERSON; entity=PERSON leaves groups 3
						// and 4 null.
						Matcher m = Pattern.compile("(.+?)(\\((.+?)=(.+?)\\))?=(.+?)").matcher(aexternal[0]);
						if (!m.matches()) {
							Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] type is not of the correct format (element=type)");
							return false;
						}
						String eelement = m.group(1);
						String etype = m.group(5);
						if (!mta.containsKey(etype)) {
							Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] refers to a type [" + etype + "] that doesn't exist");
							return false;
						}
						if (!types.contains(etype)) {
							types.add(etype);
							attributes.put(etype, mta.get(etype));
						}

						Transformation tra = new Transformation();
						tra._element = eelement;
						tra._typeid = (short) types.indexOf(etype);
						tra._typeattributessize = (byte) attributes.get(etype).size();
						if (m.group(3) != null && m.group(4) != null) {
							tra._filtername = m.group(3);
							// Stored lowercased and compared with the lowercased element value, so
							// the filter ignores case.
							tra._filtervalue = m.group(4).toLowerCase();
						}

						for (int j = 1; j < aexternal.length; j++) {
							m = Pattern.compile("(.+?)=(.+?)").matcher(aexternal[j]);
							if (!m.matches()) {
								Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] attribute [" + aexternal[j] + "] is not of the correct format (attribute=attribute)");
								return false;
							}
							String attributeleft = m.group(1);
							String attributeright = m.group(2);

							// The left side names an element attribute or special source; $START
							// and $LENGTH on the right mark the position and length sources, and
							// any other right side must be one of the type's attributes.
							if ("$START".equals(attributeright)) {
								tra._start = attributeleft;
							} else {
								if ("$LENGTH".equals(attributeright)) {
									tra._length = attributeleft;
								} else {
									// A left side quoted at one end only is rejected, because a
									// fully quoted left side is later read as a constant.
									if (attributeleft.startsWith("\"") && !attributeleft.endsWith("\"") || !attributeleft.startsWith("\"") && attributeleft.endsWith("\"")) {
										Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] attribute [" + aexternal[j] + "] is not of the correct format (\"constant\"=attribute)");
										return false;
									}

									int attributeidx = attributes.get(etype).indexOf(attributeright);
									if (attributeidx == -1) {
										Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] refers to an attribute [" + attributeright + "] that type [" + etype + "] doesn't have");
										return false;
									}
									tra.addAttribute(attributeleft, (byte) attributeidx);
								}
							}
						}

						// Both a start and a length source are required, or the whole
						// initialization fails.
						if (tra._start == null) {
							Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] does not define mandatory attribute [$START] (<something>=$START)");
							return false;
						}

						if (tra._length == null) {
							Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] does not define mandatory attribute [$LENGTH] (<something>=$LENGTH)");
							return false;
						}

						transformations.add(tra);

					}
				}

				_types = types;
				_attributes = attributes;

				_transformations = transformations;
			}
		}

		return true;
	}
	
	public static void term() {
		_types = null;
		_attributes = null;
		_transformations = null;
	}

	/**
	 * Both getters return the shared static state, which is null before initialize succeeds and
	 * after term.
	 */
	protected ArrayList<String> getTypes() {
		return _types;
	}

	protected ArrayList<String> getAttributeNames(String type) {
		return _attributes.get(type);
	}

	protected Object performTask(char[] inputText, ResultPool resultPool) {
		
		List<SimpleElement> lse = _data.get();
		List<InputFeatureStructure> result = new ArrayList<InputFeatureStructure>();

		if (lse != null) {
		
			int[] constraints = _constraints.get();
			
			// An unset start becomes 0 and an unset stop the text length; this is written back
			// into the thread's array, so it lasts until the next setData.
			if(constraints[0] == -1) {
				constraints[0] = 0;
			}
			// An invalid window returns an empty list instead of failing.
			if (constraints[0] < -1 || constraints[0] > inputText.length) {
				Module.loggerMessage("the module [" + getComponentName() + "] will not performTask() because constraint start [" + constraints[0] + "] is incompatible with inputText length [" + inputText.length + "]");
				return result;
			}
			
			if(constraints[1] == -1) {
				constraints[1] = inputText.length;
			}
			if (constraints[1] < -1 || constraints[1] > inputText.length) {
				Module.loggerMessage("the module [" + getComponentName() + "] will not performTask() because constraint stop [" + constraints[1] + "] is incompatible with inputText length [" + inputText.length + "]");
				return result;
			}
			
			if (constraints[1] < constraints[0]) {
				Module.loggerMessage("the module [" + getComponentName() + "] will not performTask() because constraint start [" + constraints[0] + "] and stop [" + constraints[1] + "] are incompatible");
				return result;
			}
			
			if (constraints[2] < -1 || constraints[2] > inputText.length) {
				Module.loggerMessage("the module [" + getComponentName() + "] will not performTask() because constraint offset [" + constraints[2] + "] is incompatible with inputText length [" + inputText.length + "]");
				return result;
			}

			for (Transformation tra : _transformations) {
				for (SimpleElement se : lse) {
					if (tra._element.equals(se.getName())) {

						// Elements lacking the filter attribute, or holding a different value
						// ignoring case, are skipped for this transformation.
						if (tra._filtername != null) {
							String value = se.getAttributeValue(tra._filtername);
							if (value == null || !tra._filtervalue.equals(value.toLowerCase())) {
								continue;

							}
						}

						String pos = se.getAttributeValue(tra._start);

						if (pos == null) {
							Module.loggerMessage("the element [" + se.getName() + "] cannot be used because it doesn't have the [" + tra._start + "] attribute");
							continue;
						}
						// Start and length attributes may hold comma-separated lists paired by
						// index; a non-numeric entry throws NumberFormatException out of
						// performTask.
						String[] aspos = pos.split(",");
						int[] aipos = new int[aspos.length];
						for (int i = 0; i < aspos.length; i++) {
							aipos[i] = Integer.parseInt(aspos[i]);
						}

						int length = -1;
						int[] ailen = null;
						// A length source of $value uses the element value's length for every
						// position, e.g. value abc at positions 5,40 gives spans 5..7 and 40..42.
						if ("$value".equals(tra._length)) {
							length = se.getValue().length();
						} else {
							String len = se.getAttributeValue(tra._length);
							if (len == null) {
								Module.loggerMessage("the element [" + se.getName() + "] cannot be used because it doesn't have the [" + tra._length + "] attribute");
								continue;
							}
							String[] aslen = len.split(",");
							ailen = new int[aslen.length];
							for (int i = 0; i < aslen.length; i++) {
								ailen[i] = Integer.parseInt(aslen[i]);
							}

							// With explicit lengths, positions 5,40 and lengths 3,4 give spans
							// 5..7 and 40..43; differing counts skip the element with a log
							// message.
							if (aipos.length != ailen.length) {
								Module.loggerMessage("the element [" + se.getName() + "] cannot be used because the [" + tra._start + "] attribute and the [" + tra._length + "] attribute are not of the same number of elements");
								continue;
							}
						}

						for (int i = 0; i < aipos.length; i++) {
							InputFeatureStructure ifs = new InputFeatureStructure();
							ifs.setRuleID(InputFeatureStructure.UNBOUND);
							ifs.setType(tra._typeid);
							int start = aipos[i];
							int end = -1;
							if (length != -1) {
								end = start + length - 1;
							} else {
								end = start + ailen[i] - 1;
							}
							// Only spans wholly inside the window are kept, then shifted by a
							// positive offset, e.g. window 100..200 with offset 100 turns span
							// 120..124 into 20..24.
							if (constraints[0] <= start && end <= constraints[1]) {
								if(constraints[2] > 0) {
									start -= constraints[2];
									end -= constraints[2];
								}
								ifs.setPosition(start, end);
								// Type attributes the transformation does not map stay as empty
								// strings, not null.
								String[] atta = new String[tra._typeattributessize];
								Arrays.fill(atta, "");
								ifs.setAttributes(tra._typeattributessize, atta);
								// a transformation may define only $START and $LENGTH
								int attributecount = tra._attributenames == null ? 0 : tra._attributenames.length;
								for (int j = 0; j < attributecount; j++) {
									String val = null;
									if ("$value".equals(tra._attributenames[j])) {
										val = se.getValue();
									} else if ("$text".equals(tra._attributenames[j])) {
										// $text copies inputText at the span set above, which is
										// after any offset shift.
										val = new String(inputText, ifs.getStart(), ifs.getEnd() - ifs.getStart() + 1);
									} else if ("$hash".equals(tra._attributenames[j])) {
										// $hash stores the element's hashCode as decimal text; a
										// fully quoted name stores the text between the quotes,
										// and any other name reads that element attribute, which
										// may be null.
										val = String.valueOf(se.hashCode());
									} else if (tra._attributenames[j].startsWith("\"") && tra._attributenames[j].endsWith("\"")) {
										val = tra._attributenames[j].substring(1, tra._attributenames[j].length() - 1);
									} else {
										val = se.getAttributeValue(tra._attributenames[j]);
									}
									ifs.setAttribute(tra._attributeids[j], val);
								}
								result.add(ifs);
							}

						}
					}

				}
			}

			Module.loggerMessage("created #[" + result.size() + "] InputFeatureStructure out of #[" + lse.size() + "] SimpleElement");
		}
		
		return result;
	}

	/**
	 * Sorts with the shared comparator, so output order does not follow transformation order.
	 */
	protected InputFSArrayList convertResult(Object obj, char[] inputText) {
		if(obj == null) {
			return null;
		}
		
		ArrayList<InputFeatureStructure> ifsarr = (ArrayList<InputFeatureStructure>) obj;

		InputFSArrayList result = new InputFSArrayList(ifsarr.size());

		for(InputFeatureStructure ifs : ifsarr) {
			result.add(ifs);			
		}
		
		result.sort(InputFeatureStructureComparator.getInstance());
		
		return result;
	}
	
	/**
	 * One parsed External rule: element name, target type id and attribute count, optional
	 * lowercased filter, start and length sources, and parallel arrays mapping source names to
	 * attribute ids.
	 */
	private final static class Transformation {
		
		private String _element = null;
		private short _typeid = -1;
		private byte _typeattributessize;

		private String _filtername;
		private String _filtervalue;
		
		private String _start;
		private String _length;
		
		private String[] _attributenames = null;
		private byte[] _attributeids = null;
		
		private Transformation() {
			_attributenames = null;
		}
		
		/**
		 * Grows both arrays by one so _attributenames[j] and _attributeids[j] stay paired in
		 * property order.
		 */
		private void addAttribute(String name, byte id) {
			if (_attributenames == null) {
				_attributenames = new String[] { name };
			} else {
				String[] a = new String[_attributenames.length + 1];
				System.arraycopy(_attributenames, 0, a, 0, _attributenames.length);
				a[a.length - 1] = name;
				_attributenames = a;
			}

			if (_attributeids == null) {
				_attributeids = new byte[] { id };
			} else {
				byte[] a = new byte[_attributeids.length + 1];
				System.arraycopy(_attributeids, 0, a, 0, _attributeids.length);
				a[a.length - 1] = id;
				_attributeids = a;
			}
		}

	}

	/**
	 * Each thread starts with an empty list, so performTask without a prior setData yields no
	 * structures.
	 */
	private static final ThreadLocal<List<SimpleElement> > _data = new ThreadLocal<List<SimpleElement> >() {
		public List<SimpleElement>  initialValue() {
			return new ArrayList<SimpleElement>();
		}

	};
	
	private static final ThreadLocal<int[] > _constraints = new ThreadLocal<int[] >() {
		public int[]  initialValue() {
			return new int[3];
		}

	};
	
	/**
	 * Passes -1 for start, stop and offset, which performTask reads as the whole text with no
	 * shift.
	 */
	public static void setData(ArrayList<SimpleElement> data) {
		setData(data, -1, -1, -1);
	}

	/**
	 * With null the thread's list is only emptied and the previous window values stay.
	 */
	public static void setData(ArrayList<SimpleElement> data, int start, int stop, int offset) {
		_data.get().clear();
		if (data != null) {
			_constraints.get()[0] = start;
			_constraints.get()[1] = stop;
			_constraints.get()[2] = offset;
			_data.get().addAll(data);
		}
	}

	/**
	 * Fills mta from lines such as PERSON := [NAME, GENDER]; lines starting with % and lines that
	 * do not split on := into two parts with a bracketed right side are ignored. A repeated type
	 * name replaces its earlier list. Returns false only when the file cannot be opened or read.
	 */
	public static boolean loadTypesFromFile(String componentName, String typefile, Map<String, ArrayList<String>> mta) {

		try {
			
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(typefile)));

				String line = null;
				while ((line = br.readLine()) != null) {
					// With every space removed, names never hold spaces; trim below only strips
					// tabs and similar characters.
					line = line.replaceAll(" ", "");
					if (line.startsWith("%")) {
						continue;
					}
					String[] lina = line.split(":=");
					if (lina.length != 2) {
						continue;
					}
					String typnam = lina[0].trim();
					String typatt = lina[1].trim();

					if (typatt.startsWith("[") && typatt.endsWith("]")) {
						ArrayList<String> typeAttributes = new ArrayList<String>();
						// An empty bracket pair yields one empty attribute name.
						String[] typatta = typatt.substring(1, typatt.length() - 1).split(",");
						for (int i = 0; i < typatta.length; i++) {
							typeAttributes.add(typatta[i].trim());
						}
						mta.put(typnam, typeAttributes);
					}

				}

			} finally {
				// Closing in finally releases the file even when a read fails; a failure while
				// closing reaches the IOException handler.
				if (br != null) {
					br.close();
				}
			}
			
			return true;
			
		} catch (FileNotFoundException fnfex) {
			Module.loggerMessage("Could not initialize the module [" + componentName + "] via reading the file [" + typefile + "] " + "because of [" + fnfex.getMessage() + "]");
			return false;
		} catch (IOException ioex) {
			Module.loggerMessage("Could not initialize the module [" + componentName + "] via reading the file [" + typefile + "] " + "because of [" + ioex.getMessage() + "]");
			return false;
		}

	}
	
}
