package de.bellero.adept2.base.javadoc;

import de.bellero.adept2.base.servlet.ServingServletService;

/**
 * Service that serves the Javadoc of the platform through a servlet; {@link #getServletBaseUrl()} is the URL of its
 * root.
 */
public interface JavadocService extends ServingServletService {
}
