/*
 * Bundles what a remote or automatic runtime environment needs for one execution session: session
 * identity and savepoint, the EBP instance and activity, a serialisable data context, mode flags,
 * the enquiry pair, and user attributes from UserAttributeContainer.
 */
package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.common.UserAttributeContainer;
import java.io.Serializable;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * The serialisable context of an execution session, as sent to a remote or automatic runtime environment.
 */
public interface SimpleSessionContext extends UserAttributeContainer, Serializable {

	String getSessionID();

	boolean isResumed();

	String getSavepoint();

	EBPInstanceReference getEBPInstanceReference();

	SerialisableDataContext getDataContext();

	ActivityInstance getActivityInstance();

	boolean isTestMode();

	boolean isViewOnly();

	Enquiry getCurrentEnquiry();

	Enquiry getRepliedEnquiry();
}
