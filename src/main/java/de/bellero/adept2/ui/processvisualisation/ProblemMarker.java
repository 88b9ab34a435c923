package de.bellero.adept2.ui.processvisualisation;

import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * Problem marker for AdeptFlex
 */
public abstract class ProblemMarker {
	/** Problem marker ID */
	public static final String ID = Activator.getDefault().getPluginID() + ".ProblemMarker";

	/** Severity = ERROR */
	public static final int SEVERITY_ERROR = IMarker.SEVERITY_ERROR;

	/** Severity = WARNING */
	public static final int SEVERITY_WARNING = IMarker.SEVERITY_WARNING;

	/** Severity = INFO */
	public static final int SEVERITY_INFO = IMarker.SEVERITY_INFO;

	/** Severity = NONE */
	public static final int SEVERITY_NONE = -1;

	/** Marker attribute key for the type of the process element */
	public static final String ELEMENT_TYPE = "elementType";

	/** Marker attribute key for the identifier of the process element */
	public static final String ELEMENT_ID = "elementId";

	/** Logger */
	protected static final Logger logger = LoggerTools.getLogger(ProblemMarker.class);

	/**
	 * Add a problem marker with given specification to a given file
	 *
	 * @param iResource  The resource
	 * @param element    The process element
	 * @param message
	 * @param severity
	 * @return The Marker
	 */
	public static IMarker addMarkerToFile(IResource iResource, Object element, String message, int severity) {
		// A null resource fails at once. All later failures are only logged.
		if (iResource == null) {
			throw new IllegalArgumentException("Resource cannot be null");
		}
		IMarker marker = null;
		// If createMarker or any setAttribute throws, the method still returns. The result is
		// null, or a marker carrying only the attributes set before the failure.
		try {
			marker = iResource.createMarker(ID);
			marker.setAttribute(IMarker.MESSAGE, message);

			// Only URI elements get location, element type and element id. Any other element,
			// including null, gets a marker with just message and severity.
			if (element instanceof URI) {
				URI processElementIdentifier = (URI) element;

				marker.setAttribute(IMarker.LOCATION, element.toString());
				marker.setAttribute(ELEMENT_TYPE, ProcessElementIdentifierTools.getElementType(processElementIdentifier));
				marker.setAttribute(ELEMENT_ID, processElementIdentifier.toString());
			}

			marker.setAttribute(IMarker.SEVERITY, severity);

		} catch (CoreException e) {
			logger.severe("Error adding Marker: " + e.getMessage());
		}

		return marker;
	}

	/**
	 * Add a problem marker with given specification to a given file
	 *
	 * @param iResource  The resource
	 * @param message
	 * @param uriOfElement The location, may be <code>null</code>
	 * @param severity
	 * @return The Marker
	 */
	public static IMarker addMarkerToFile(IResource iResource, String message, String uriOfElement, int severity) {
		if (iResource == null) {
			throw new IllegalArgumentException("Resource cannot be null!");
		}
		IMarker marker = null;
		try {
			marker = iResource.createMarker(ID);
			marker.setAttribute(IMarker.MESSAGE, message);

			// A null location is left out instead of being stored.
			if (uriOfElement != null) {
				marker.setAttribute(IMarker.LOCATION, uriOfElement);
			}

			marker.setAttribute(IMarker.SEVERITY, severity);
		} catch (CoreException e) {
			logger.severe("Error adding Marker: " + e.getMessage());
		}

		return marker;
	}

	/**
	 * SEVERITY_NONE and any value that is not info, warning or error get the generic task icon.
	 */
	public static Image getStatusIcon(int status) {
        Image statusIcon;
        switch (status)
        {
            case ProblemMarker.SEVERITY_INFO:
                statusIcon = SharedPlatformImages.getImage("IMG_OBJS_INFO_TSK");
                break;
            case ProblemMarker.SEVERITY_WARNING:
                statusIcon = SharedPlatformImages.getImage("IMG_OBJS_WARN_TSK");
                break;
            case ProblemMarker.SEVERITY_ERROR:
                statusIcon = SharedPlatformImages.getImage("IMG_OBJS_ERROR_TSK");
                break;
            default:
                statusIcon = SharedPlatformImages.getImage("IMG_OBJS_TASK_TSK");
        }
        return statusIcon;
    }
}
