/*
 * Answers workbench expression tests on an instance reference. It either compares the reference's
 * execution status text with the expected value or checks whether the reference has a parent
 * instance ID.
 */
package de.bellero.adept2.app.monitor.handlers;

import de.bellero.adept2.model.processmodel.InstanceReference;

import org.eclipse.core.expressions.PropertyTester;

/** Allows testing properties of instance references.
 */
public class InstanceReferencePropertyTester extends PropertyTester
{
	public static final String PROP_EXECUTION_STATUS = "executionStatus";
	public static final String PROP_HAS_PARENT_INSTANCE = "hasParentInstance";

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
	{
		boolean ret;

		// The receiver is cast without a check, so any other receiver type raises
		// ClassCastException.
		InstanceReference tempRef = (InstanceReference) receiver;
		if (property.equals(PROP_EXECUTION_STATUS))
		{
			// Both sides are compared through toString, so an expected value written as text
			// matches the status's string form.
			ret = expectedValue.toString().equals(tempRef.getExecutionStatus().toString());
		}
		else if (property.equals(PROP_HAS_PARENT_INSTANCE))
		{
			ret = false;
			// A missing expected value counts as true. A non-Boolean expected value makes the test
			// false.
			if (expectedValue == null)
			{
				expectedValue = Boolean.TRUE;
			}
			if (expectedValue instanceof Boolean)
			{
				ret = ((Boolean) expectedValue) == (tempRef.getParentInstanceID() != null);
			}
		}
		else
		{
			// Any other property name raises an AssertionError.
			throw new AssertionError();
		}

		return ret;
	}
}
