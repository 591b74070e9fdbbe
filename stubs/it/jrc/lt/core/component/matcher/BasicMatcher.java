// Stand-in for the maker's matcher library (it.jrc.lt.core.component.matcher), which can't be had.
// Pattern file: one pattern a line, a java.util.regex regular expression, then optionally
// TAB-separated ATTRIBUTE=value pairs.
package it.jrc.lt.core.component.matcher;

import it.jrc.lt.core.component.Configuration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class BasicMatcher extends AbstractMatcher {

	private final Map<String, List<String>> _attributes = new LinkedHashMap<String, List<String>>();
	private final List<Pattern> _patterns = new ArrayList<Pattern>();
	private boolean _initialized;

	public boolean applySettings(Configuration configuration) {
		_initialized = false;
		_attributes.clear();
		_patterns.clear();
		String patternfile = configuration.getProperty("PatternFile");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(patternfile), "UTF-8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				String[] fields = line.split("\t");
				List<String> attributes = new ArrayList<String>();
				for (int i = 1; i < fields.length; i++) {
					int eq = fields[i].indexOf('=');
					if (eq < 1) {
						System.err.println("attribute [" + fields[i] + "] of pattern file [" + patternfile + "] is not ATTRIBUTE=value");
						return false;
					}
					attributes.addAll(Arrays.asList(fields[i].substring(0, eq), fields[i].substring(eq + 1)));
				}
				_patterns.add(Pattern.compile(fields[0]));
				_attributes.put(fields[0], attributes);
			}
		} catch (IOException | PatternSyntaxException ex) {
			System.err.println("cannot read pattern file [" + patternfile + "] because of [" + ex.getMessage() + "]");
			return false;
		}
		_initialized = true;
		return true;
	}

	public boolean hasBeenInitialized() {
		return _initialized;
	}

	public Map<String, List<String>> getAttributes() {
		return _attributes;
	}

	public ArrayList<BasicMatchItem> mark(String text) {
		ArrayList<BasicMatchItem> result = new ArrayList<BasicMatchItem>();
		for (Pattern pattern : _patterns) {
			List<String> attributes = _attributes.get(pattern.pattern());
			Matcher m = pattern.matcher(text);
			while (m.find()) {
				result.add(new BasicMatchItem(m.start(), m.end() - 1, attributes));
			}
		}
		return result;
	}
}
