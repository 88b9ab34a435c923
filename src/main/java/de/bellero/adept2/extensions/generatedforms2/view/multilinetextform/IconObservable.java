/*
 * Maps a status severity to an info, warning or error icon and supplies an observable that shows
 * that icon on the wrapped SWT label. convert picks the image, while getSWTObservableValue builds
 * an IconObservableValue, which puts each new value on the label and re-lays out its parent.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.Activator;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.ui.images.Misc;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

/**
 * ConsistencyControl implementation to change the icon  based on a {@link IStatus}
 * 
 *
 */
public class IconObservable extends ConsistencyControl<Image> {

	/**
	 * Kept so the observable can be built on this label's display thread.
	 */
	final protected Label labelControl;

	/**
	 * @param consistencyControl
	 */
	public IconObservable(Label consistencyControl) {
		super(consistencyControl, Image.class);
		this.labelControl = consistencyControl;
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl#convert(org.eclipse.core.runtime.IStatus)
	 */
	@Override
	public Image convert(IStatus status) {
		Image ret = null;
		switch (status.getSeverity()) {
			case IStatus.INFO:
				ret = Activator.getDefault().getImage(Misc.class, "/images/misc/info_tsk.gif");
				break;

			case IStatus.WARNING:
				ret = Activator.getDefault().getImage(Misc.class, "/images/misc/warning_tsk.gif");
				break;

			case IStatus.ERROR:
				ret = Activator.getDefault().getImage(Misc.class, "/images/misc/error_tsk.gif");
				break;

			// Any other severity, such as IStatus.OK, yields null, meaning no icon.
			default:
				break;
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl#getSWTObservableValue()
	 */
	@Override
	public ISWTObservableValue getSWTObservableValue() {
		// Observes on the UI thread to preserve thread access contract.
		final ISWTObservableValue[] returnValue = new ISWTObservableValue[1];
		// syncExec blocks until run finishes, which matters because the IconObservableValue
		// constructor reads label.getImage(), and that read must happen on the UI thread.
		labelControl.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// A one-element array is used because the anonymous Runnable cannot assign a local
				// variable.
				returnValue[0] = new IconObservableValue(labelControl);
			}
		});
		// Already filled, since syncExec has returned only after run completed.
		return returnValue[0];
	}

}
