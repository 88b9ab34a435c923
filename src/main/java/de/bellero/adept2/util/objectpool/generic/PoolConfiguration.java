package de.bellero.adept2.util.objectpool.generic;

import de.bellero.adept2.util.NullArgumentException;

/**
 * Configuration class to setup an {@link ObjectPool}.
 *
 */
public final class PoolConfiguration implements Cloneable
{
	/**
	 * Times are plain int milliseconds and no setter checks its range, so zero or negative values
	 * are stored as given; Integer.MAX_VALUE ms is about 24.8 days.
	 */
	private int maxObjectCount;
	private int maxAvailableObjectCount;
	private boolean validateOnCheckOut;
	private boolean validateOnCheckIn;
	private int availableObjectExpirationPeriod;
	private int availableObjectExpirationCheckPeriod;

	private int maxLeasePeriod;
	private int leaseCheckPeriod;

	private int abandonedObjectTimeout;
	private boolean onlyReclaimWhenAbandonedAndExpired;
	private ReclaimAction reclaimAction;

	private boolean keepCallerTrace;
	private long validationInterval;

	// -----------------------------
	// --- Constructor
	// -----------------------------

	public PoolConfiguration()
	{
		super();

		// Integer.MAX_VALUE stands for "no practical limit" on the number of objects.
		this.maxObjectCount = Integer.MAX_VALUE;
		this.maxAvailableObjectCount = Integer.MAX_VALUE;
		this.validateOnCheckOut = true;
		this.validateOnCheckIn = true;
		// 1000 * 60 = 60,000 ms; the check period below is 10,000 ms, so an expired object may
		// stay up to about 10 s past its period.
		this.availableObjectExpirationPeriod = 1000 * 60; // 60s
		this.availableObjectExpirationCheckPeriod = 1000 * 10; // 10s

		// 1000 * 60 * 5 = 300,000 ms.
		this.maxLeasePeriod = 1000 * 60 * 5; // 5m
		this.leaseCheckPeriod = 1000 * 5; // 5s

		// Abandoned object reclamation config
		this.abandonedObjectTimeout = 1000 * 60 * 5; // 5min
		this.onlyReclaimWhenAbandonedAndExpired = true;
		this.reclaimAction = ReclaimAction.RECLAIM_OR_DESTROY_OBJECT;

		// Logging config
		this.keepCallerTrace = true;
		this.validationInterval = 1000 * 30; // 30s
	}

	// -----------------------------
	// --- Setter/Getter
	// -----------------------------

	/**
	 * @return Maximum number of objects managed by the pool. Default is {@link Integer#MAX_VALUE}.
	 */
	public int getMaxObjectCount()
	{
		return maxObjectCount;
	}

	/**
	 * Specify the maximum number of objects managed by the pool.
	 */
	public void setMaxObjectCount(int maxObjectCount)
	{
		this.maxObjectCount = maxObjectCount;
	}

	/**
	 * @return Maximum number of objects available in the pool. Default is {@link Integer#MAX_VALUE}.
	 */
	public int getMaxAvailableObjectCount()
	{
		return maxAvailableObjectCount;
	}

	/**
	 * Specifies the maximum number of objects available in the pool.
	 */
	public void setMaxAvailableObjectCount(int maxAvailableObjectCount)
	{
		this.maxAvailableObjectCount = maxAvailableObjectCount;
	}

	/**
	 * @return Gets the time in milliseconds before an available object is removed from the pool. Default is 60000ms (1 minute).
	 */
	public int getAvailableObjectExpirationPeriod()
	{
		return availableObjectExpirationPeriod;
	}

	/**
	 * Sets the time in milliseconds before an available object is removed from the pool.
	 */
	public void setAvailableObjectExpirationPeriod(int availableObjectExpirationPeriod)
	{
		this.availableObjectExpirationPeriod = availableObjectExpirationPeriod;
	}

	/**
	 * @return Gets the time in milliseconds between each available object expiration check. Default is 10000ms (10 seconds).
	 */
	public int getAvailableObjectExpirationCheckPeriod()
	{
		return availableObjectExpirationCheckPeriod;
	}

	/**
	 * Sets the time in milliseconds between each available object expiration check.
	 */
	public void setAvailableObjectExpirationCheckPeriod(int availableObjectExpirationCheckPeriod)
	{
		this.availableObjectExpirationCheckPeriod = availableObjectExpirationCheckPeriod;
	}

	/**
	 * @return Check whether an object should be validated before it is checked out of the pool. Default is true.
	 */
	public boolean getValidateOnCheckOut()
	{
		return validateOnCheckOut;
	}

	/**
	 * Specifies whether an object should be validated before it is checked out of the pool.
	 */
	public void setValidateOnCheckOut(boolean validateOnCheckOut)
	{
		this.validateOnCheckOut = validateOnCheckOut;
	}

	/**
	 * @return Check whether an object should be validated before it is checked into the pool. Default is true.
	 */
	public boolean getValidateOnCheckIn()
	{
		return validateOnCheckIn;
	}

	/**
	 * Specifies whether an object should be validated before it is checked into the pool.
	 */
	public void setValidateOnCheckIn(boolean validateOnCheckIn)
	{
		this.validateOnCheckIn = validateOnCheckIn;
	}

	/**
	 * @return Gets the time in milliseconds between each lease duration check. Default is 5000ms (5 seconds).
	 */
	public int getLeaseCheckPeriod()
	{
		return leaseCheckPeriod;
	}

	/**
	 * Sets the time in milliseconds between each lease duration check.
	 */
	public void setLeaseCheckPeriod(int leaseDurationCheckPeriod)
	{
		// The parameter name differs from the field, but this sets leaseCheckPeriod.
		this.leaseCheckPeriod = leaseDurationCheckPeriod;
	}

	/**
	 * @return Action taken when an object is reclaimed. Default is {@link ReclaimAction#RECLAIM_OR_DESTROY_OBJECT}.
	 */
	public ReclaimAction getReclaimAction()
	{
		return reclaimAction;
	}

	/**
	 * Specifies the action taken when an object is reclaimed.
	 */
	public void setReclaimAction(ReclaimAction reclaimAction)
	{
		// The constructor sets a non-null default and this check rejects null, so reclaimAction is
		// never null on an instance.
		if(reclaimAction == null)
			throw new NullArgumentException("The parameter 'reclaimAction' must not be null!");

		this.reclaimAction = reclaimAction;
	}

	/**
	 * @return Maximum time in milliseconds, an object is leased to a client. Default is 1000ms * 60 * 5 (5 minutes).
	 */
	public int getMaxLeasePeriod()
	{
		return maxLeasePeriod;
	}

	/**
	 * Sets the maximum time in milliseconds an object is leased to a client.
	 */
	public void setMaxLeasePeriod(int maxLeasePeriod)
	{
		this.maxLeasePeriod = maxLeasePeriod;
	}

	/**
	 * @return Gets the timeout in milliseconds after which an object is marked as abandoned. Default is 1000ms * 60 * 5 (5 minutes).
	 */
	public int getAbandonedObjectTimeout()
	{
		return abandonedObjectTimeout;
	}

	/**
	 * Sets the timeout in milliseconds after which an object is marked as abandoned.
	 */
	public void setAbandonedObjectTimeout(int abandonedObjectTimeout)
	{
		this.abandonedObjectTimeout = abandonedObjectTimeout;
	}

	/**
	 * @return True if abandoned objects are only reclaimed when maximum lease duration is also exceeded. Default is true.
	 */
	public boolean getOnlyReclaimWhenAbandonedAndExpired()
	{
		return onlyReclaimWhenAbandonedAndExpired;
	}

	/**
	 * Sets whether abandoned objects are only reclaimed when maximum lease duration is also exceeded.
	 */
	public void setOnlyReclaimWhenAbandonedAndExpired(boolean onlyReclaimWhenAbandonedAndExpired)
	{
		this.onlyReclaimWhenAbandonedAndExpired = onlyReclaimWhenAbandonedAndExpired;
	}

	/**
	 * @return True if the thread, which leased an object from the pool, is kept. Default is true.
	 */
	public boolean getKeepCallerTrace()
	{
		return keepCallerTrace;
	}

	/**
	 * Sets whether the thread, which leased an object from the pool, is kept.
	 */
	public void setKeepCallerTrace(boolean keepCallerTrace)
	{
		this.keepCallerTrace = keepCallerTrace;
	}

	/**
	 * @return Minimum time in ms between two validations of an object on check out/in. Default is 30s.
	 */
	public long getValidationInterval()
	{
		return validationInterval;
	}

	// -----------------------------
	// --- Miscellaneous
	// -----------------------------

	@Override
	protected PoolConfiguration clone()
	{
		try
		{
			// Field-by-field copy: the primitive fields are copied, the reclaimAction reference is
			// shared with the original.
			return (PoolConfiguration) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// Cannot happen while the class implements Cloneable; InternalError marks that broken
			// invariant.
			throw new InternalError();
		}
	}
}
