package de.bellero.adept2.model.common.tools;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.Collection;
import java.util.UUID;

/**
 * {@link Parameter} comparator class that will compare first the configured
 * positions, then names, then identifiers.
 * 
 * 
 */
public class ParameterComparator implements SerialisableComparator<Parameter> {

	private static final long serialVersionUID = 2L;

	protected final String paramConfKeyPos;
	protected final SerialisableComparator<UUID> uuidComparator;


	public ParameterComparator() {
		// getSortedParams always uses this key.
		this ("position");
	}


	/**
	 * Creates a comparator using the given configuration key for the position.
	 * 
	 * @param paramConfKeyPos 
	 *            the configuration key of the position, may be <code>null</code>
	 */
	public ParameterComparator(String paramConfKeyPos) {
		this.paramConfKeyPos = paramConfKeyPos;
		uuidComparator = UUIDTools.getUnsignedComparator();
	}


	@Override
	public int compare(Parameter o1, Parameter o2) {

		int ret = 0;

		// A null key skips positions entirely, so parameters are ordered by name, then identifier.
		if (paramConfKeyPos != null) {
			String o1Pos = o1.getConfiguration().getString(paramConfKeyPos);
			String o2Pos = o2.getConfiguration().getString(paramConfKeyPos);
			if (o1Pos != null && o2Pos != null) {
				try {
					// The sign of the difference gives the order, e.g. "2" against "5" gives -3; a
					// position that is not an integer leaves ret at 0 and falls back to the name.
					ret = Integer.parseInt(o1Pos) - Integer.parseInt(o2Pos);
				} catch (NumberFormatException e) {
					//Ignore, just fall through
				}
			}
		}

		if (ret == 0) {
			// either both positions are equal or one of these (or both) is not set, thus use the name
			ret = o1.getName().compareTo(o2.getName());
		}

		if (ret == 0) {
			// Only parameters with equal positions and names reach this; identifiers are compared
			// as unsigned values, so only identical identifiers compare equal.
			ret = uuidComparator.compare(o1.getIdentifierID(), o2.getIdentifierID());
		}

		return ret;
	}


	/**
	 * Sort the Parameter collection according to the positions, names and
	 * identifiers.
	 * 
	 * @param <T>
	 *            the parameter type
	 * @param unsortedParams
	 *            the unsorted parameters
	 * @return the sorted parameters
	 */
	public static <T extends Parameter> Collection<T> getSortedParams(Collection<T> unsortedParams) {
		return CollectionTools.sortCollection(unsortedParams, new ParameterComparator());
	}
}
