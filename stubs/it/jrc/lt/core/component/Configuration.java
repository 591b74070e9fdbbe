// Stand-in for the maker's component library (it.jrc.lt.core.component), which can't be had:
// a module's configuration over its properties, with only what the modules call.
package it.jrc.lt.core.component;

import java.util.Properties;

public final class Configuration {

	private final Properties _properties;

	private Configuration(Properties properties) {
		_properties = properties;
	}

	public static Configuration initializeFrom(Properties properties) {
		return new Configuration(properties);
	}

	// true when no properties were given
	public boolean isNull() {
		return _properties == null;
	}

	public String getProperty(String name) {
		return _properties.getProperty(name);
	}
}
