package de.bellero.adept2.ui.activityrepositorybrowser.views;

/**
 * 
 * Extensions of this interface can register themselves at the extension point
 * <code>RevisionBranchSwitchListener</code> of the activity repository browser
 * plugin to get informed when the working revision or the working branch
 * changes.
 * 
 *
 */
public interface RevisionBranchSwitchListener
{
	/**
	 * This method is called before the Revision or Branch switch. It
	 * determines whether the Revision or Branch switch should be executed.
	 * 
	 * @param oldRevision
	 *            The old working Revision.
	 * @param oldBranch
	 *            The old working Branch.
	 * @param newRevision
	 *            The new working Revision. <code>null</code> when switching
	 *            to a branch.
	 * @param newBranch
	 *            The new working Branch. <code>null</code> when switching to
	 *            a revision.
	 * @return Whether the switch can be executed.
	 */
	public boolean beforeSwitch(final Long oldRevision, final Long oldBranch,
			Long newRevision, Long newBranch);

	/**
	 * Because {@link #beforeSwitch(Long, Long, Long, Long)} can give a veto
	 * against a revision or branch switch, this cancels the last switch when
	 * another listener vetoed it.
	 */
	public void cancelLastSwitch();

	/**
	 * This method is called after the Revision or Branch switch.
	 * 
	 * @param oldRevision
	 *            The old working Revision.
	 * @param oldBranch
	 *            The old working Branch.
	 * @param newRevision
	 *            The new working Revision. <code>null</code> when working on
	 *            a branch.
	 * @param newBranch
	 *            The new working Branch. <code>null</code> when working on a
	 *            revision.
	 */
	public void afterSwitch(Long oldRevision, Long oldBranch,
			Long newRevision, Long newBranch);
}
