/*
 * Immutable value object made of three flags, whose equality and hash are built from exactly these
 * flags together with the concrete class.
 */
package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Tells how the execution of an activity can be controlled: whether it can be suspended, reset
 * and closed.
 */
public class ExecutionControlProperties implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final boolean suspensible;
	private final boolean resettable;
	private final boolean closable;

	public ExecutionControlProperties(boolean suspensible, boolean resettable, boolean closable)
	{
		this.suspensible = suspensible;
		this.resettable = resettable;
		this.closable = closable;
	}

	/**
	 * @return whether the execution can be suspended
	 */
	public boolean isSuspensible()
	{
		return suspensible;
	}

	/**
	 * @return whether the execution can be reset
	 */
	public boolean isResettable()
	{
		return resettable;
	}

	/**
	 * @return whether the execution can be closed
	 */
	public boolean isClosable()
	{
		return closable;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Compares classes exactly rather than using instanceof, so a subclass instance never
		// equals a base instance, even when all its flags match.
		if (obj == null || !getClass().equals(obj.getClass()))
			return false;
		ExecutionControlProperties other = (ExecutionControlProperties) obj;
		return suspensible == other.suspensible && resettable == other.resettable && closable == other.closable;
	}

	@Override
	public int hashCode()
	{
		// Includes getClass() in the hash to stay in line with the exact class check in equals;
		// the three flags allow at most eight distinct states per class.
		return Objects.hash(getClass(), suspensible, resettable, closable);
	}

	@Override
	public String toString()
	{
		// Renders, for example, as suspensible=true, resettable=false, closable=true, without the
		// class name.
		return "suspensible=" + suspensible + ", resettable=" + resettable + ", closable=" + closable;
	}
}
