/*
 * Orders viewer elements by their natural ordering, through one shared static instance.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class ComparableViewerSorter extends ViewerSorter {

	public int compare(Viewer viewer, Object e1, Object e2) {
		// Each element must be Comparable, or the cast throws ClassCastException.
		return ((Comparable) e1).compareTo(e2);
	}

	public final static ComparableViewerSorter sharedInstance = new ComparableViewerSorter();
}
