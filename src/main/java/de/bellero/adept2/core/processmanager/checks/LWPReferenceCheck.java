package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This check performs consistency checks on LWP references.
 */
public class LWPReferenceCheck implements ProcessTemplateCheck {

	/** The check ID. */
	public static final String			CHECK_ID	= "LWP Reference Consistency Check";

	/** The logger. */
	protected final Logger				logger;

	/** The template manager. */
	protected final TemplateManager		templateManager;

	/** The templates to check together with this check. */
	private final ThreadLocal<Template[]>	templates;
	
	/** The session factory. */
	protected final SessionFactory		sessionFactory;

	/** The service URIs. */
	private final URI[]					serviceURIs;

	/**
	 * Instantiates a new LWP reference check.
	 * 
	 * @param theTM the template manager
	 * @param theArrayOfTemplatesToCheck the templates to check together with this check
	 * @param theSessionFactory the session factory
	 * @param theServiceURIs the service URIs
	 */
	public LWPReferenceCheck(TemplateManager theTM, Template[] theArrayOfTemplatesToCheck, SessionFactory theSessionFactory, URI[] theServiceURIs) {
		this.logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

		this.templates = new ThreadLocal<Template[]>();
		this.templateManager = theTM;
		// The arrays are cloned, so later changes to the caller's arrays do not reach this check.
		this.serviceURIs = theServiceURIs.clone();
		// The value goes into a ThreadLocal, so templates.get() returns this array only in the
		// thread that ran the constructor.
		this.templates.set(theArrayOfTemplatesToCheck.clone());

		this.sessionFactory = theSessionFactory;
	}

	/**
	 * Checks each node whose business process is a referenced process, or wraps one through
	 * variable parallelism. It resolves the referenced template and compares parameters per
	 * activity-related access type. Returns false if a template cannot be loaded or any comparison
	 * fails. Embedded processes pass unchecked.
	 */
	@Override
	public boolean performCheck(Template theTemplate, NodeRelations theRelations, CheckReport theReport) {
		boolean allOK = true;
		Level level = theReport == null ? Level.WARNING : Level.FINE;

		for (Node n : theTemplate.getNodes()) {
			ExecutableBusinessProcess ebp = n.getExecutableBusinessProcess();

			// A variable-parallelism EBP carries a light-weight process. It is unwrapped so the
			// reference inside is checked too.
			if (ebp instanceof VariableParallelismEBP) {
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}

			if (ebp != null && ebp instanceof LightWeightProcess) {
				LightWeightProcess lwp = (LightWeightProcess) ebp;

				// only referenced processes have to be checked
				if (lwp instanceof ReferencedProcess) {
					ReferencedProcess rp = (ReferencedProcess) lwp;
					UUID tID = rp.getTemplateID();
					Template subProcess = null;
					
					// look for the referenced template among the templates preceding the checked one
					for (Template otherTemplate : this.templates.get()) {
						// Only templates before the checked one in the array count. The scan stops
						// at theTemplate, matched by reference, not by ID. If the ID occurs
						// several times before it, the last match wins.
						if (otherTemplate == theTemplate)
							break;
						if (otherTemplate.getID().equals(tID))
							subProcess = otherTemplate;
					}
					
					// The template is not among the preceding ones, so it is fetched from the
					// template manager with a session token for the service URIs.
					if (subProcess == null) {
						try {
							subProcess = templateManager.getTemplate(this.sessionFactory.getSessionToken(this.serviceURIs), tID);
						} catch (InternalServiceException e) {
							// A lookup failure is reported and logged with its exception, but the
							// check goes on with the remaining nodes.
							allOK = false;
							String key = "ProcModelChecks.LWPRefIntServExcp";	// NON-NLS						
							if (theReport != null) {
								URI[] io = {ProcessElementIdentifierTools.getNodeIdentifier(theReport.getBase(), n)};
								LocalisedCheckReport.addLocalisedReportEntry(theReport, CHECK_ID,
										CheckReport.ResultType.FAILURE, io, key, GlobalMessagesLoader.getProvider(), n, NonLocalisedString.nonLoc(tID), NonLocalisedString.nonLoc(e));
							}
							String message = LocalisedCheckReport.getLocalisedMessage(key, Locale.ROOT,
									GlobalMessagesLoader.getProvider(), theReport, n, NonLocalisedString.nonLoc(tID), NonLocalisedString.nonLoc(e));
							logger.log(level, message, e);
						} catch (IllegalArgumentException iae) {
							allOK = false;
							String key = "ProcModelChecks.LWPRefIllArgExcp";	// NON-NLS
							if (theReport != null) {
								URI[] io = {ProcessElementIdentifierTools.getNodeIdentifier(theReport.getBase(), n)};
								LocalisedCheckReport.addLocalisedReportEntry(theReport, CHECK_ID,
										CheckReport.ResultType.FAILURE, io, key, GlobalMessagesLoader.getProvider(), n, NonLocalisedString.nonLoc(tID), NonLocalisedString.nonLoc(iae));
							}
							String message = LocalisedCheckReport.getLocalisedMessage(key, Locale.ROOT,
									GlobalMessagesLoader.getProvider(), theReport, n, NonLocalisedString.nonLoc(tID), NonLocalisedString.nonLoc(iae));
							logger.log(level, message, iae);
						}
					}

					// Without a resolved template there is nothing to compare parameters against.
					// Any lookup failure has already been reported.
					if (subProcess == null) {
						continue;
					}

					// Every activity-related access type is compared, even after one has failed,
					// so each mismatch can be reported.
					for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.activityRelatedValues()) {
						if (!compareParameters(lwp.getParameters(accessType), subProcess.getParameters(accessType), theReport))
							allOK = false;
					}
				} else if (lwp instanceof EmbeddedProcess) {
					// embedded processes are not checked here
				} else {
					// Any other light-weight process subtype aborts the whole check with an
					// exception rather than a report entry.
					throw new IllegalArgumentException("The sub type of the given EBP is unknown!"); // NON-NLS
				}
			}
		}

		if (allOK)
			logger.finer("LWP Reference Consistency Check ok.");	// NON-NLS
		else
			logger.fine("LWP Reference Consistency Check not ok."); // NON-NLS
		return allOK;
	}

	/**
	 * Compares parameters. Currently no comparison is performed, so this always returns true.
	 * 
	 * @param lwp parameters of the light weight process
	 * @param subp parameters of the sub process
	 * @param theReport the check report
	 * @return true if the compared parameters are ok
	 */
	protected boolean compareParameters(Collection<ProcessModelParameter> lwp, Collection<ProcessModelParameter> subp, CheckReport theReport) {
		// No parameters are inspected, so this always returns true. Subclasses can override it to
		// add real comparisons.
		boolean allOK = true;

		return allOK;
	}
}
