package de.bellero.adept2.ui.processrepositorybrowser.deployto;

import de.bellero.adept2.AbstractActivator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeployToPlugin extends AbstractActivator {
	
	/**
	 * Return the activator of this plugin. It may be the real
	 * activator, or a fallback if the plugin has no activator.
	 */
	public static AbstractActivator getDefault() {
		return AbstractActivator.getActivatorOrFallback(DeployToPlugin.class);
	}
	
	/**
	 * Regex pattern for pref entries.
	 */
	final static Pattern ENTRY_PATTERN = Pattern.compile("^(.*?)(?: \\| (.*?)(?: \\| (.*?))?)?$");
	
	
	
	/**
	 * Create a preference entry from the components (name, cluster, uri)
	 * @param name
	 * @param cluster
	 * @param serviceUri
	 */
	public static String createEntry(String name, String cluster, String serviceUri) {
		// Throws on a null name or cluster. An empty name with a cluster still writes the leading
		// separator, e.g. " | c | uri", so the cluster keeps the middle slot.
		StringBuilder ret = new StringBuilder();
		if(name.length() > 0 || cluster.length() > 0) {
			if (name.length() > 0) {
				ret.append(name);
			}
			ret.append(" | ");
			
			if (cluster.length() > 0) {
				ret.append(cluster).append(" | ");
			}
			
		}
		ret.append(serviceUri);
		return ret.toString();
	}
	
	/**
	 * Parse a preference entry into the components (name, cluster, uri)
	 * @param input
	 */
	public static String[] parseEntry(String input) {
		// Slots that are not found stay null. A null input, or one with a line break, yields three
		// nulls.
		String[] ret = new String[3];
		
		if(input != null) {
			Matcher matcher = ENTRY_PATTERN.matcher(input);
			if (matcher.matches()) {
				// three parts: name | cluster | uri
				// two parts: name | uri
				// one part: uri
				if (matcher.group(3) != null) {
					ret[0] = matcher.group(1);
					ret[1] = matcher.group(2);
					ret[2] = matcher.group(3);
				} else if (matcher.group(2) != null) {
					ret[0] = matcher.group(1);
					ret[2] = matcher.group(2);
				} else {
					ret[2] = matcher.group(1);
				}
			}
			
		}
		return ret;
	}
}
