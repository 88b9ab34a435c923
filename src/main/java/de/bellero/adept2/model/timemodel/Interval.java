/*
 * Declares a generic range that is read through a minimum and a maximum value.
 */
package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.common.viewer.Attribute;

public interface Interval<E> {

	@Attribute(name="minValue")
	public E getMinValue();

	@Attribute(name="maxValue")
	public E getMaxValue();

}
