/*
 * Runs a pattern matcher over raw text and turns its matches into feature structures of the single
 * type "patternmatch". Initialization reads TypeFile, PatternFile and an optional Inherit list
 * from the module properties. It loads the type's attribute names once into static state shared by
 * all instances, and checks that every attribute the matcher's patterns set is declared there.
 * performTask marks the text, may add matches from the shared singleton's matcher, sorts them by
 * start and spreads inherited attribute values to nearby matches. convertResult then maps each
 * match onto attribute slots in declared order, and term clears the shared list so a later
 * initialize reloads it.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.matcher.AbstractMatcher;
import it.jrc.lt.core.component.matcher.BasicMatchItem;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureComparator;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CorleoneMatcher extends Module {

    /**
     * Shared instance; performTask also runs this instance's matcher once it has been set up, for
     * example through initialize(String).
     */
    private static final CorleoneMatcher _instance = new CorleoneMatcher();
    public static CorleoneMatcher getInstance() { return _instance; }
    /**
     * Each instance has its own matcher, configured by applySettings in initialize(Properties).
     */
    private AbstractMatcher matcher=AbstractMatcher.createInstance("basicMatcher");

    protected final boolean initialize() {
        Properties myProperties = getModulesConfiguration();
        return initialize(myProperties);
    }

    private boolean initialize(Properties myProperties) {

        // Both files are checked for existence before anything is loaded, so a bad path fails
        // early with a message and false.
        String typefile = myProperties.getProperty("TypeFile");
        if (typefile == null) {
            loggerMessage("Missing property [TypeFile] in configuration file of the module ["
                + getComponentName() + "]");
            return false;
        }
        if (!(new File(typefile)).exists()) {
            loggerMessage("property [TypeFile] in configuration file of the module ["
                + getComponentName() + "] refers to a file [" + typefile + "] that doesn't exist");
            return false;
        }

        String patternfile = myProperties.getProperty("PatternFile");
        if (patternfile == null) {
            loggerMessage("Missing property [PatternFile] in configuration file of the module ["
                + getComponentName() + "]");
            return false;
        }
        if (!(new File(patternfile)).exists()) {
            loggerMessage("property [PatternFile] in configuration file of the module ["
                + getComponentName() + "] refers to a file [" + patternfile + "] that doesn't exist");
            return false;
        }

        // Inherit is a space-separated list of attribute names; trimming and collapsing runs of
        // spaces keeps split from yielding empty names, e.g. " A  B " gives [A, B].
        String inheritProperty = myProperties.getProperty("Inherit");
        if (inheritProperty != null) {
            inherit = inheritProperty.trim().replaceAll(" +", " ").split(" ");
        }

        Configuration myConfig = Configuration.initializeFrom(myProperties);
        if (myConfig.isNull()) {
            loggerMessage("Could not initialize the configuration for the module ["
                + getComponentName() + "]");
            return false;
        }

        // The global Runtime lock serialises loading across all instances, and the null check
        // loads the type file only on the first successful call until term() resets it; later
        // instances reuse that attribute list even if their TypeFile differs.
        synchronized (Runtime.getRuntime()) {

            if (_attributes == null) {
                Map<String, ArrayList<String>> mta = new LinkedHashMap<String, ArrayList<String>>();
                boolean b = CorleoneExternal.loadTypesFromFile(getComponentName(), typefile, mta);
                if (!b) {
                    loggerMessage("Could not initialize the configuration for the module ["
                        + getComponentName() + "]");
                    return false;
                }
                _attributes = mta.get(_type);
                if (_attributes == null) {
                    loggerMessage("type [" + _type + "] doesn't exist in [TypeFile]");
                    return false;
                }
                // SURFACE is required because convertResult writes the matched text into that slot
                // for every match.
                if (!_attributes.contains("SURFACE")) {
                    loggerMessage("type [" + _type + "] doesn't have mandatory attribute [SURFACE] in [TypeFile]");
                    return false;
                }
            }
        }

        if (!matcher.applySettings(myConfig)) return false;
        // The matcher's attributes come as flat name/value lists, so names sit at even indices;
        // each must be in the declared list, since convertResult places values by that name's
        // index.
        for (List<String> ls : matcher.getAttributes().values()) {
            if (ls == null) continue;
            for (int j=0; j<ls.size()/2; j++) {
                if (_attributes.indexOf(ls.get(2*j)) == -1) {
                    loggerMessage(
                    	new StringBuilder()
                    		.append("attribute [")
                    		.append(ls.get(2*j))
                    		.append("] is used in pattern file [")
                    		.append(patternfile)
                    		.append("] but not declared in type [")
                    		.append(_type)
                    		.append("] of typefile [")
                    		.append(typefile)
                    		.append("] for the module [")
                    		.append(getComponentName())
                    		.append("]").toString());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sets up an instance from a configuration file: the component name comes from MODULE.NAME
     * before validation so messages carry it, and a failure becomes an exception instead of false.
     */
    public final void initialize(String configurationfile) throws Exception {
		Properties lprop=loadConfiguration(configurationfile);
		this.setComponentName(lprop.getProperty("MODULE.NAME"));
		boolean b=initialize(lprop);
		if (b==false)
			throw new Exception("cannot initialize("+configurationfile+") shared CorleoneMatcher");
    }
    
    public static void term() {
        _attributes = null;
    }

    protected final ArrayList<String> getTypes() {
        // Only one type is produced, so the list holds just "patternmatch".
        return new ArrayList<String>(){{add(_type);}};
    }

    /**
     * The type argument is ignored because the module has a single type.
     */
    protected final ArrayList<String> getAttributeNames(String type) {
        return _attributes;
    }

    protected final Object performTask(char[] inputText, ResultPool resultPool) {
        ArrayList<BasicMatchItem> result=matcher.mark(new String(inputText));
        // Matches from the singleton's matcher are appended when it has been initialized, so one
        // call can combine this module's patterns with the shared ones.
        if(getInstance().matcher.hasBeenInitialized()){
        	ArrayList<BasicMatchItem> lbmi=getInstance().matcher.mark(new String(inputText));
        	result.addAll(lbmi);
        }
        // Sorting by start lets the inherit pass find neighbours by walking outward from each
        // match; the sort is stable, so matches with equal starts keep their marking order.
        Collections.sort(result, new Comparator<BasicMatchItem>() {
            public int compare(final BasicMatchItem first, final BasicMatchItem second) {
                return first.getStart() - second.getStart();
            }
        });
        if (inherit != null) {
            for (int i=0; i<result.size(); i++) {
                BasicMatchItem bmi = result.get(i);
                for (String inh : inherit) {
                    String v = bmi.getAttributeValue(inh);
                    if (v != null) {
                        int j = i;
                        // Walks back only over earlier entries with the same start, since the list
                        // is sorted and the loop stops at the first smaller start; those entries
                        // get the value whatever their end.
                        while (j > 0) {
                            j--;
                            BasicMatchItem bmip = result.get(j);
                            if (bmip.getStart() < bmi.getStart()) {
                                break;
                            }
                            if (bmip.getAttributeValue(inh) == null) {
                                bmip.addAttribute(inh, v);
                            }
                        }
                        j = i;
                        // Walks forward while later matches end no later than this one, filling
                        // only attributes they lack. Example: with [0,10] having A=x, then [0,4]
                        // and [3,12], [0,4] receives A=x and the loop stops at [3,12].
                        while (j < result.size() - 1) {
                            j++;
                            BasicMatchItem bmin = result.get(j);
                            if (bmin.getEnd() > bmi.getEnd()) {
                                break;
                            }
                            if (bmin.getAttributeValue(inh) == null) {
                                bmin.addAttribute(inh, v);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each match becomes a structure of type id 0 with no rule binding and one slot per declared
     * attribute; the matched text goes into SURFACE and each name/value pair into the slot at its
     * name's declared index.
     */
    protected final InputFSArrayList convertResult(Object obj, char[] inputText) {
        if (obj == null) return null;
        ArrayList<BasicMatchItem> matches = (ArrayList<BasicMatchItem>)obj;
        InputFSArrayList result = new InputFSArrayList(matches.size());
        for (BasicMatchItem bmi : matches) {
            InputFeatureStructure ifs = new InputFeatureStructure();
            ifs.setRuleID(InputFeatureStructure.UNBOUND);
            ifs.setType((short) 0);
            ifs.setPosition(bmi.getStart(), bmi.getEnd());
            ifs.initializeAttributes((byte) _attributes.size());
            ifs.setAttribute(_attributes.indexOf("SURFACE"), bmi.getText(inputText));
            List<String> ls = bmi.getAttributes();
            for (int j=0; j<ls.size()/2; j++) {
                ifs.setAttribute(_attributes.indexOf(ls.get(2*j)), ls.get(2*j + 1));
            }
            result.add(ifs);
        }
        // The output order follows the structure comparator, not the match order.
        result.sort(InputFeatureStructureComparator.getInstance());
        return result;
    }
    
    /**
     * _attributes is static, so every instance shares the list set by the first successful
     * initialize; inherit is per instance and stays null without an Inherit property, which skips
     * the inherit pass.
     */
    private static final String _type = "patternmatch";
    private static ArrayList<String> _attributes;
    private String[] inherit;
}
