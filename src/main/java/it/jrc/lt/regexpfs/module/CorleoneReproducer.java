/*
 * Builds derived annotations from other modules' results in the same run, following numbered
 * Reproduce.N instructions in the module properties. initialize validates each instruction against
 * a type file and stores the new types, their attribute lists and compiled instructions in static
 * fields shared by all instances, built once until term clears them. performTask only fetches, per
 * instruction, the current results of the source and inherit modules. convertResult copies source
 * structures into a new type when requested, fills attributes from inherit structures containing
 * them, then applies defaults to empty slots. ReproducerHelper walks the inherit results with a
 * forward-only cursor.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class CorleoneReproducer extends Module {

    protected CorleoneReproducer() { }

    protected boolean initialize() {
        Properties myProperties = getModulesConfiguration();
        // The configuration is checked on every call, while the type file and instructions below
        // are read only when no instance has built them yet.
        Configuration myConfig = Configuration.initializeFrom(myProperties);
        if (myConfig.isNull()) {
            loggerMessage("Could not initialize the configuration for the module ["
                + getComponentName() + "]");
            return false;
        }

        // The global Runtime lock serialises the one-time build; the static fields are assigned
        // only after every instruction validates, so a failure leaves them null and a later call
        // tries again.
        synchronized (Runtime.getRuntime()) {

            if (_instructions == null) {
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

                Map<String, ArrayList<String>> mta = new LinkedHashMap<String, ArrayList<String>>();
                boolean b = CorleoneExternal.loadTypesFromFile(getComponentName(), typefile, mta);
                if (!b) {
                    loggerMessage("Could not initialize the configuration for the module ["
                        + getComponentName() + "]");
                    return false;
                }

                ArrayList<String> types = new ArrayList<String>();
                Map<String, ArrayList<String>> attributes = new HashMap<String, ArrayList<String>>();
                List<Instruction> instructions = new ArrayList<Instruction>();

                // Instructions are numbered from 1 and read until the first N without a type, so a
                // gap ends the list; with Reproduce.1 and Reproduce.3 only the first is used.
                int i = 1;
                while (true) {
                    String rtype = myProperties.getProperty("Reproduce." + i + ".type");
                    String rdefaults = myProperties.getProperty("Reproduce." + i + ".defaults");
                    String rsource = myProperties.getProperty("Reproduce." + i + ".source");
                    String rinherit = myProperties.getProperty("Reproduce." + i + ".inherit");

                    if (rtype == null) break;

                    if (!mta.containsKey(rtype)) {
                        loggerMessage(new StringBuilder()
                            .append("property [Reproduce.").append(i).append(".type")
                            .append("] in configuration file of the module [")
                            .append(getComponentName())
                            .append("] refers to a type [")
                            .append(rtype)
                            .append("] that doesn't exist").toString());
                        return false;
                    }
                    String[] ardefaults = null;
                    if (rdefaults != null) {
                        // defaults holds space-separated attribute/value pairs, so an odd token
                        // count is rejected, a value cannot contain a space, and each attribute
                        // must belong to the target type.
                        ardefaults = rdefaults.trim().replaceAll(" +", " ").split(" ");
                        if (ardefaults.length % 2 != 0) {
                            loggerMessage(new StringBuilder()
                                .append("property [Reproduce.").append(i).append(".defaults")
                                .append("] in configuration file of the module [")
                                .append(getComponentName())
                                .append("] is not in the expected format [attribute value]").toString());
                            return false;
                        }
                        for (int j=0; j<ardefaults.length/2; j++) {
                            if (!mta.get(rtype).contains(ardefaults[2*j])) {
                                loggerMessage(new StringBuilder()
                                    .append("property [Reproduce.").append(i).append(".defaults")
                                    .append("] in configuration file of the module [")
                                    .append(getComponentName())
                                    .append("] refers to an attribute [")
                                    .append(ardefaults[2*j])
                                    .append("] that type [")
                                    .append(rtype)
                                    .append("] doesn't have").toString());
                                return false;
                            }
                        }
                    }
                    // source must be exactly "ModuleName ModuleType"; the type gives the attribute
                    // layout of that module's results.
                    String[] arsource = rsource.trim().replaceAll(" +", " ").split(" ");
                    if (arsource.length != 2) {
                        loggerMessage(new StringBuilder()
                            .append("property [Reproduce.").append(i).append(".source")
                            .append("] in configuration file of the module [")
                            .append(getComponentName())
                            .append("] is not in the expected format [ModuleName ModuleType]").toString());
                        return false;
                    }
                    if (!mta.containsKey(arsource[1])) {
                        loggerMessage(new StringBuilder()
                            .append("property [Reproduce.").append(i).append(".source")
                            .append("] in configuration file of the module [")
                            .append(getComponentName())
                            .append("] refers to a type [")
                            .append(arsource[1])
                            .append("] that doesn't exist").toString());
                        return false;
                    }
                    // When the target type differs from the source type, the target's leading
                    // attributes must equal the source's list in order, because convertResult
                    // copies values by slot index. Example: source [SURFACE, A] with target
                    // [SURFACE, A, B] passes; target [SURFACE] or [A, SURFACE] fails.
                    if (!rtype.equals(arsource[1])) {
                        List<String> ls = mta.get(arsource[1]);
                        List<String> lt = mta.get(rtype);
                        lt = lt.subList(0, Math.min(ls.size(), lt.size()));
                        if (!ls.equals(lt)) {
                            loggerMessage(new StringBuilder()
                                .append("property [Reproduce.").append(i).append(".type")
                                .append("] type [").append(rtype)
                                .append("] in configuration file of the module [")
                                .append(getComponentName())
                                .append("] must have the same attributes (leading, in the same order) as [Reproduce.")
                                .append(i)
                                .append(".source.type] type [")
                                .append(arsource[1])
                                .append("] has").toString());
                            return false;
                        }
                    }
                    // inherit is "ModuleName ModuleType" followed by at least one attribute name;
                    // each name must exist both in that type and in the target type.
                    String[] arinherit = rinherit.trim().replaceAll(" +", " ").split(" ");
                    if (arinherit.length < 3) {
                        loggerMessage(new StringBuilder()
                            .append("property [Reproduce.").append(i).append(".inherit")
                            .append("] in configuration file of the module [")
                            .append(getComponentName())
                            .append("] is not in the expected format [ModuleName ModuleType TypeAttributes]").toString());
                        return false;
                    }
                    if (!mta.containsKey(arinherit[1])) {
                        loggerMessage(new StringBuilder()
                            .append("property [Reproduce.").append(i).append(".inherit")
                            .append("] in configuration file of the module [")
                            .append(getComponentName())
                            .append("] refers to a type [")
                            .append(arinherit[1])
                            .append("] that doesn't exist").toString());
                        return false;
                    }
                    for (int j=2; j<arinherit.length; j++) {
                        if (!mta.get(arinherit[1]).contains(arinherit[j])) {
                            loggerMessage(new StringBuilder()
                                .append("property [Reproduce.").append(i).append(".inherit")
                                .append("] type [").append(arinherit[1])
                                .append("] in configuration file of the module [")
                                .append(getComponentName())
                                .append("] refers to an attribute [")
                                .append(arinherit[j])
                                .append("] that doesn't exist").toString());
                            return false;
                        }
                        if (!mta.get(rtype).contains(arinherit[j])) {
                            loggerMessage(new StringBuilder()
                                .append("property [Reproduce.").append(i).append(".type")
                                .append("] type [").append(rtype)
                                .append("] in configuration file of the module [")
                                .append(getComponentName())
                                .append("] must have attribute [")
                                .append(arinherit[j])
                                .append("] as property [Reproduce.").append(i).append(".inherit")
                                .append("] type [").append(arinherit[1])
                                .append("] has").toString());
                            return false;
                        }
                    }

                    Instruction ins = new Instruction();
                    // A new type id is allocated only when the target differs from the source;
                    // otherwise _typeid stays -1. The id is the type's position in _types, so the
                    // first new type gets 0, the next 1.
                    if (!rtype.equals(arsource[1])) {
                        ins._typeid = (short) types.size();
                        ins._typeattributessize = (byte) mta.get(rtype).size();
                        types.add(rtype);
                        attributes.put(rtype, mta.get(rtype));
                    }
                    if (ardefaults != null) {
                        ins._defaults = new Object[ardefaults.length];
                        for (int j=0; j<ardefaults.length/2; j++) {
                            // Defaults are stored as alternating Integer slot index and String
                            // value, resolved against the target type.
                            ins._defaults[2*j] = mta.get(rtype).indexOf(ardefaults[2*j]);
                            ins._defaults[2*j + 1] = ardefaults[2*j + 1];
                        }
                    }
                    ins._sourcemodulename = arsource[0];
                    ins._sourcetypeattributessize = (byte) mta.get(arsource[1]).size();
                    ins._inheritmodulename = arinherit[0];
                    // Each inherit entry is a pair [slot in inherit type, slot in target type],
                    // since the same attribute can sit at different positions in the two types.
                    ins._inheritattributesids = new int[arinherit.length - 2][];
                    for (int j=0; j<ins._inheritattributesids.length; j++) {
                        ins._inheritattributesids[j] = new int[]{
                            mta.get(arinherit[1]).indexOf(arinherit[j + 2]),
                            mta.get(rtype).indexOf(arinherit[j + 2])};
                    }
                    instructions.add(ins);
                    i++;
                }

                _types = types;
                _attributes = attributes;
                _instructions = instructions;
            }
        }

        return true;
    }

    /**
     * Clearing the static fields makes the next initialize rebuild them from the properties.
     */
    public static void term() {
        _types = null;
        _attributes = null;
        _instructions = null;
    }

    /**
     * Lists only types from instructions whose target differs from the source; instructions that
     * reuse the source type add nothing here.
     */
    protected ArrayList<String> getTypes() {
        return _types;
    }

    /**
     * Returns null for a type this module does not create.
     */
    protected ArrayList<String> getAttributeNames(String type) {
        return _attributes.get(type);
    }

    protected Object performTask(char[] inputText, ResultPool resultPool) throws ProcessingException {

        // Results are packed as [source0, inherit0, source1, inherit1, ...]; convertResult reads
        // them back at 2*i and 2*i+1.
        Object[] result = new Object[2*_instructions.size()];
        int i = 0;
        for (Instruction ins : _instructions) {
            result[i++] = resultPool.getCurrentResultsForModule(ins._sourcemodulename);
            result[i++] = resultPool.getCurrentResultsForModule(ins._inheritmodulename);
        }
        return result;
    }

    protected InputFSArrayList convertResult(Object obj, char[] inputText) {
        if (obj == null) return null;
        Object[] aobj = (Object[]) obj;
        InputFSArrayList result = new InputFSArrayList();
        for (int i=0; i<_instructions.size(); i++) {
            Instruction ins = _instructions.get(i);
            InputFSArrayList ifsal = (InputFSArrayList) aobj[2*i];
            // With a new type, each source structure is copied with the same span and its first
            // _sourcetypeattributessize values, which the prefix check makes valid target slots;
            // only these copies go into the returned list.
            if (ins._typeid != -1) {
                InputFSArrayList ifsalcopy = new InputFSArrayList();
                for (int j=0; j<ifsal.size(); j++) {
                    InputFeatureStructure ifs = ifsal.get(j);
                    InputFeatureStructure ifscopy = new InputFeatureStructure();
                    ifscopy.setPosition(ifs.getStart(), ifs.getEnd());
                    ifscopy.setType(ins._typeid);
                    ifscopy.initializeAttributes(ins._typeattributessize);
                    for (int k=0; k<ins._sourcetypeattributessize; k++) {
                        ifscopy.setAttribute(k, ifs.getValue(k));
                    }
                    ifsalcopy.add(ifscopy);
                    result.add(ifscopy);
                }
                ifsal = ifsalcopy;
            }
            // Without a new type, ifsal is still the list returned for the source module, so the
            // steps below set attributes on those structures and nothing is added to result for
            // this instruction.
            InputFSArrayList ifsalinherit = (InputFSArrayList) aobj[2*i + 1];
            // A fresh helper per instruction starts its cursor at the beginning of the inherit
            // module's list.
            ReproducerHelper rh = new ReproducerHelper(ifsalinherit, ins._inheritattributesids);
            for (int j=0; j<ifsal.size(); j++) {
                InputFeatureStructure ifs = ifsal.get(j);
                // the helper keeps a cursor, so getAt must be called with non-decreasing positions
                Object[][] aao = rh.getAt(ifs.getStart(), ifs.getEnd());
                // A value found here overwrites what the structure already held, and when several
                // inherit structures contain the span, the later one in their list wins.
                if (aao != null) {
                    for (Object[] ao : aao) {
                        ifs.setAttribute((Integer) ao[0], (String) ao[1]);
                    }
                }
            }
            // Defaults run after inheritance and fill only slots still null, so inherited values
            // take precedence.
            if (ins._defaults != null) {
                for (int j=0; j<ifsal.size(); j++) {
                    InputFeatureStructure ifs = ifsal.get(j);
                    for (int k=0; k<ins._defaults.length/2; k++) {
                        int idx = (Integer) ins._defaults[2*k];
                        if (ifs.getValue(idx) == null) {
                            ifs.setAttribute(idx, (String) ins._defaults[2*k + 1]);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Built once under the Runtime lock and shared by every instance; _attributes maps each new
     * type name to its attribute list.
     */
    private static ArrayList<String> _types;
    private static Map<String, ArrayList<String>> _attributes;
    private static List<Instruction> _instructions;

    /**
     * One compiled Reproduce.N entry: _typeid -1 means the source type is reused, _defaults is
     * null when none were given, and the two sizes give the target's slot count and how many
     * leading slots are copied from the source.
     */
    private static final class Instruction {
        private short _typeid = -1;
        private Object[] _defaults;
        private byte _typeattributessize;
        private String _sourcemodulename;
        private byte _sourcetypeattributessize;
        private String _inheritmodulename;
        private int[][] _inheritattributesids;
    }

    /**
     * Looks up inherit values for a series of spans, keeping a cursor so entries ending before the
     * queried spans are not scanned again; the break at a start beyond the span relies on the
     * inherit list being ordered by start.
     */
    private final class ReproducerHelper {
        private ReproducerHelper(InputFSArrayList ifsal, int[][] attributes) {
            _ifsal = ifsal;
            _attributes = attributes;
            // An empty list gets cursor -1 and start Integer.MAX_VALUE, so getAt returns null
            // before the loop would index the list.
            if (_ifsal.isEmpty()) {
                _idxcurrent = -1;
                _startcurrent = Integer.MAX_VALUE;
            } else {
                _idxcurrent = 0;
                _startcurrent = _ifsal.get(0).getStart();
            }
        }

        private Object[][] getAt(int start, int end) {

            // Spans ending before _startcurrent, which is the first entry's start or one past the
            // end of the last skipped entry, return null without scanning.
            if (end < _startcurrent) {
                return null;
            }

            List<Object[]> ls = new ArrayList<Object[]>();
            for (int i=_idxcurrent; i<_ifsal.size(); i++) {
                InputFeatureStructure ifs = _ifsal.get(i);
                
                // Entries at the cursor that end before the span are skipped for good; as i then
                // equals the new cursor, consecutive ones all pass in one call. Example: entries
                // [0,10],[20,30] and span (22,25) move the cursor to 1 with _startcurrent 11, and
                // [20,30] supplies values.
                if (i == _idxcurrent && ifs.getEnd() < start) {
                	_idxcurrent = i + 1;
                    _startcurrent = ifs.getEnd() + 1;
                }
                if (ifs.getStart() > end) {
                    break;
                }
                // Only entries that fully contain the span contribute; each non-null value becomes
                // a pair of target slot and value.
                if (start >= ifs.getStart() && end <= ifs.getEnd()) {
                    for (int[] att : _attributes) {
                        String v = ifs.getValue(att[0]);
                        if (v != null) {
                            ls.add(new Object[]{att[1], v});
                        }
                    }
                }
            }
            // An empty array, not null, comes back when the span was reached but no entry
            // contained it or had values.
            return ls.toArray(new Object[0][]);
        }

        private InputFSArrayList _ifsal;
        private int[][] _attributes;
        private int _idxcurrent;
        private int _startcurrent;
    }
}
