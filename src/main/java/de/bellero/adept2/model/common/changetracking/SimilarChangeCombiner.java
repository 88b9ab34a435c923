package de.bellero.adept2.model.common.changetracking;

/**
 * 
 * Supplies an implementation for the combination of similar changeflag types.
 * 
 */
public class SimilarChangeCombiner implements ChangeCombiner
{

	private static final long	serialVersionUID	= -6803054763085208765L;

	/**
	 * Creates a new instance of a similar change combiner.
	 */
	protected SimilarChangeCombiner()
	{
		//Nothing to do
	}

	/**
	 * Combines two similar change flag types into one change type. <code>null</code>
	 * is treated as {@link ChangeType#NONE}.
	 * 
	 * @see de.bellero.adept2.model.common.changetracking.ChangeCombiner#combineChanges(de.bellero.adept2.model.common.changetracking.ChangeType,
	 *      de.bellero.adept2.model.common.changetracking.ChangeType)
	 */
	@Override
	public ChangeType combineChanges(ChangeType changeA, ChangeType changeB)
	{
		// These arguments are turned into NONE before the switch, since switching on null throws
		// NullPointerException.
		if (changeA == null)
			changeA = ChangeType.NONE;
		if (changeB == null)
			changeB = ChangeType.NONE;
		ChangeType ret = ChangeType.NONE;
		// The result depends on argument order: ADDED then REMOVED yields NONE, but REMOVED then
		// ADDED yields CHANGED. Likewise CHANGED then REMOVED yields REMOVED, but REMOVED then
		// CHANGED yields CHANGED.
		switch (changeA)
		{
			// NONE on either side leaves the other flag as it is.
			case NONE:
				ret = changeB; //In the first, nothing happened but in the second something did happen
				break;
			case ADDED:
				switch (changeB)
				{
					case NONE:
						ret = ChangeType.ADDED; //Something has been added in the first one, but nothing in the second one
						break;
					case CHANGED:
						ret = ChangeType.ADDED; //Something has been added in the first one, and changed in the second one
						break;
					case ADDED:
						ret = ChangeType.ADDED; //Something has been added in both
						break;
					case REMOVED:
						ret = ChangeType.NONE; //Something has been added in the first one, and removed in the second one
						break;
				}
				break;
			case CHANGED:
				switch (changeB)
				{
					case NONE:
						ret = ChangeType.CHANGED; //Something has been changed in the first one, but not in the second
						break;
					case CHANGED:
						ret = ChangeType.CHANGED; //Something has been changed in both
						break;
					case ADDED:
						ret = ChangeType.CHANGED; //Something has been changed in the first one, but added in the second
						break;
					case REMOVED:
						ret = ChangeType.REMOVED; //Something has been changed in the first one, but removed in the second
						break;
				}
				break;
			case REMOVED:
				switch (changeB)
				{
					case NONE:
						ret = ChangeType.REMOVED; //Something has been removed in the first one, but not in the second
						break;
					case CHANGED:
						ret = ChangeType.CHANGED; //Something has been removed in the first one, but changed in the second
						break;
					case ADDED:
						// This is the only combination that differs from EqualChangeCombiner,
						// where removing and adding again yields NONE.
						ret = ChangeType.CHANGED; //Something has been removed in the first one, but added in the second
						break;
					case REMOVED:
						ret = ChangeType.REMOVED; //Something has been removed in both
						break;
				}
				break;
		}
		return ret;
	}
}
