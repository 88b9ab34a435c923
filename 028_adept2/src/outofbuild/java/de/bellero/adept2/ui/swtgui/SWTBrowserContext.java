package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.model.datamanagement.UDTValue;

import java.net.URL;

/**
 * Context for manipulating a SWT component. The availability of this context depends on the capabilities of the
 * framework.
 * 
 * @see ComponentFrameworkContext#isOperationSupported(Class)
 */
public interface SWTBrowserContext extends SWTContext
{
    /**
     * Deploys the {@link UDTValue#getXmlValue()} in the HTTP service and gets the deployment url for download.
     * 
     * @param udtValue
     *            the {@link UDTValue} to deploy.
     * @param externalOCCPrefix
     *            the external OCC prefix
     * @param deployedFilename
     *            the file name with which the <code>udtValue</code> should be deployed
     * @return the url for download
     */
    URL deployForDownload(UDTValue udtValue, String externalOCCPrefix, String deployedFilename);
}
