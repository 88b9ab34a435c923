package de.bellero.adept2.model.common.changetracking;

/**
 * Supplies an implementation for the combination of equal changeflag types.
 * 
 *
 */
public class EqualChangeCombiner implements ChangeCombiner
{

	private static final long	serialVersionUID	= 8227047566402509413L;

	/**
	 * Creates a new instance of an equal change combiner.
	 */
	protected EqualChangeCombiner()
	{
		//Nothing to do
	}

	/**
	 * Combines two equal change flag types into one change type. <code>null</code>
	 * is treated as {@link ChangeType#NONE}.
	 * 
	 * @see de.bellero.adept2.model.common.changetracking.ChangeCombiner#combineChanges(de.bellero.adept2.model.common.changetracking.ChangeType,
	 *      de.bellero.adept2.model.common.changetracking.ChangeType)
	 */
	@Override
	public ChangeType combineChanges(ChangeType changeA, ChangeType changeB)
	{
		// A switch on a null enum throws NullPointerException, so both arguments are turned into
		// NONE before the switch.
		if (changeA == null)
			changeA = ChangeType.NONE;
		if (changeB == null)
			changeB = ChangeType.NONE;

		ChangeType ret = ChangeType.NONE;
		// changeA is the step from old to aggregated and changeB the step from aggregated to new,
		// so argument order matters: CHANGED then REMOVED gives REMOVED, but REMOVED then CHANGED
		// gives CHANGED.
		switch (changeA)
		{
			// NONE is neutral on either side: combining it with any flag always yields that other
			// flag.
			case NONE:
				ret = changeB; //No change from old to aggregated, but from aggregated (=old) to new
				break;
			case ADDED:
				switch (changeB)
				{
					case NONE:
						ret = ChangeType.ADDED; //Change from old (=new) to aggregated, but no change from aggregated to new
						break;
					case CHANGED:
						ret = ChangeType.ADDED; //Change from old (=new) to aggregated and from aggregated to new
						break;
					case ADDED:
						ret = ChangeType.ADDED; //Change from old (=new) to aggregated and from aggregated to new
						break;
					case REMOVED:
						ret = ChangeType.NONE; //Change from old (=new) to aggregated, but from aggregated (deleted) to new
						break;
				}
				break;
			case CHANGED:
				switch (changeB)
				{
					case NONE:
						ret = ChangeType.CHANGED; //change from old to aggregated, but none from aggregated to new
						break;
					case CHANGED:
						ret = ChangeType.CHANGED; //change from old to aggregated and change from aggregated to new
						break;
					case ADDED:
						ret = ChangeType.CHANGED; //change from old (new) to aggregated, but no difference from aggregated to new
						break;
					case REMOVED:
						ret = ChangeType.REMOVED; //difference from old (new) to aggregated, but none from aggregated (deleted) to new
						break;
				}
				break;
			case REMOVED:
				switch (changeB)
				{
					case NONE:
						ret = ChangeType.REMOVED; //difference from old to aggregated, but none from aggregated to new
						break;
					case CHANGED:
						ret = ChangeType.CHANGED; //difference from old (deleted) to aggregated, but also change from aggregated to new
						break;
					case ADDED:
						// Removing an element and adding it again counts as no change here, unlike
						// in SimilarChangeCombiner.
						ret = ChangeType.NONE; //deletion from old to aggregated, creation from aggregated to new => nothing
						break;
					case REMOVED:
						ret = ChangeType.REMOVED; //difference from old (deleted) to aggregated, but also difference from aggregated (deleted) to new
						break;
				}
				break;
		}
		return ret;
	}
}
