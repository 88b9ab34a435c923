package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.common.UserAttributeContainer;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * The context of an execution session as the executable component sees it: session ID, data, GUI context, runtime environment and enquiries.
 */
public interface SessionContext extends UserAttributeContainer {

	ClientSessionFactory getClientSessionFactory();

	String getSessionID();

	EBPInstanceReference getEBPInstanceReference();

	DataContext getDataContext();

	GUIContext getGUIContext();

	RuntimeEnvironment getRuntimeEnvironment();

	ProgressMonitor getProgressMonitor();

	boolean isTestMode();

	boolean isViewOnly();

	Enquiry getCurrentEnquiry();

	Enquiry getRepliedEnquiry();
}
