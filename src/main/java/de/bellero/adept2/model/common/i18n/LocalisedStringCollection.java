/*
 * Joins several localised strings into one comma separated text, localising each element with the
 * same factory and locale when the text is asked for. The constructor copies the given elements
 * into a list of its own, so later changes to the caller's collection do not show.
 */
package de.bellero.adept2.model.common.i18n;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A {@link LocalisedString} made of several ones, represented as comma separated list of their
 * localised representations.
 */
public class LocalisedStringCollection implements LocalisedString, Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<LocalisedString> elements;

	public LocalisedStringCollection(Collection<? extends LocalisedString> elements)
	{
		// A null collection gives an empty list, which renders as the empty string.
		this.elements = elements == null ? new ArrayList<>() : new ArrayList<>(elements);
	}

	/**
	 * @return a {@link LocalisedString} for the given elements
	 */
	public static LocalisedString loc(Collection<? extends LocalisedString> elements)
	{
		return new LocalisedStringCollection(elements);
	}

	@Override
	public String toLocalisedString(LocalisationFactory locFac, Locale loc)
	{
		StringBuilder sb = new StringBuilder();
		for (LocalisedString element : elements)
		{
			if (sb.length() > 0)
				sb.append(", ");
			// A null element is written as the text "null", since the ternary yields a null String
			// and StringBuilder.append prints that.
			sb.append(element == null ? null : element.toLocalisedString(locFac, loc));
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		// Renders every element with a null factory and a null locale.
		return toLocalisedString(null, null);
	}
}
