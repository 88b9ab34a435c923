/*
 * Default wizard with a single schedule page; on finish it builds a fresh schedule restricted
 * element from the page's schedule text and the reference point given to init.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted.defaultimplementation;

import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted.AbstractScheduleRestrictedElementWizard;
import de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted.IScheduleRestrictedWizard;

/**
 *This is responsible for starting up the wizards for configuration restricted activities with schedules.
 */
public class ScheduleRestrictedWizard extends AbstractScheduleRestrictedElementWizard implements
		IScheduleRestrictedWizard
{

	private ScheduleRestrictedWizardSchedulePage schedulePage;
	public ScheduleRestrictedWizard() {
		setWindowTitle("Schedule Restricted Element");
	}

	@Override
	public void addPages() {
		super.addPages();

		schedulePage = new ScheduleRestrictedWizardSchedulePage(this);
		addPage(schedulePage);
	}

	@Override
	public boolean performFinish() {
		// A new element is created instead of editing the one passed to init, and it replaces the
		// field so getScheduleRestrictedElement returns it. Returning true is enough because the
		// page stays incomplete while its schedule is invalid, which keeps Finish unavailable.
		ScheduleRestrictedElement result = ModelViewer.createNew(ScheduleRestrictedElement.class);
		result.setSchedule(schedulePage.getSchedule());
		result.setReferencePoint(referencePoint);

		this.scheduleRestrictedElement = result;
		return true;
	}

}
