package de.bellero.ilm.model.filter;

import javax.xml.bind.annotation.XmlType;

/**
 * Common marker of all ILM filters on objects (or attributes) of type {@code T}. The implementations are transformed
 * into {@code de.bellero.adept2.model.filter.Filter} objects by the Transformation classes.
 *
 * @param <T> the type of the filtered objects
 */
@XmlType(name = "Filter")
public interface Filter<T>
{
}
