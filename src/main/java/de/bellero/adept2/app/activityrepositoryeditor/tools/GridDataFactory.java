package de.bellero.adept2.app.activityrepositoryeditor.tools;

import org.eclipse.swt.layout.GridData;

/**
 * This class helps to easily create SWT GridData objects.
 */
public class GridDataFactory
{
	/**
	 * Only fills left-top. No growing.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData lt()
	{
		// Every method returns a new GridData, so callers may change hints on the result without
		// affecting other controls.
		return new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
	}

	/**
	 * Only fills left-center. No growing.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData lc()
	{
		return new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
	}

	/**
	 * Only fills right-top. No growing.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData rt()
	{
		return new GridData(GridData.END, GridData.BEGINNING, false, false);
	}

	/**
	 * Only fills right-top. Growing only in horizontal direction.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData rtg()
	{
		// Grabs extra width but stays right-aligned, so the cell widens while the control keeps
		// its size.
		return new GridData(GridData.END, GridData.BEGINNING, true, false);
	}

	/**
	 * Fills the controls area horizontally, aligned to the top. No growing.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData ft()
	{
		// Fills the column width but does not grab excess space, so the column grows only through
		// other cells.
		return new GridData(GridData.FILL, GridData.BEGINNING, false, false);
	}

	/**
	 * Fills the controls area horizontally, aligned to the top. Growing only in horizontal direction.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData gt()
	{
		return new GridData(GridData.FILL, GridData.BEGINNING, true, false);
	}

	/**
	 * Fills the controls area horizontally, vertically centered. Growing only in horizontal direction.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData gc()
	{
		return new GridData(GridData.FILL, GridData.CENTER, true, false);
	}

	/**
	 * Fills the whole controls area. Growing only in horizontal direction.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData ffg()
	{
		// Fills vertically but does not grab, so the height comes from the row set by other cells.
		return new GridData(GridData.FILL, GridData.FILL, true, false);
	}

	/**
	 * Fills the whole controls area. Growing in horizontal and vertical direction.
	 * @return SWT GridData object, configured as desired.
	 */
	public static GridData gg() {
		return new GridData(GridData.FILL, GridData.FILL, true, true);
	}
}
