/*
 * Holds a session's ID, process-instance reference, serialisable data context, activity instance,
 * execution mode, enquiries and user attributes as a plain value object with no thread checks. The
 * two constructors differ only in the resumed flag and the savepoint. The first builds a new
 * session with resumed false and no savepoint, and the second a resumed session that carries the
 * given savepoint. isTestMode and isViewOnly are derived from the execution mode, and both return
 * false when it is null.
 */
package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

import java.util.Map;

public class DefaultSimpleSessionContext extends SerialisableUserAttributeContainer implements SimpleSessionContext {

   /**
    * Fixed, so serialised instances stay readable across builds as long as the field layout stays
    * compatible.
    */
   private static final long serialVersionUID = -935570888705385568L;

   protected final String sessionID;
   protected final boolean resumed;
   /**
    * Not final, unlike the other fields, though no method here assigns it after construction.
    */
   protected String savepoint;
   protected final EBPInstanceReference ebpIR;
   protected final SerialisableDataContext dataContext;
   protected final ActivityInstance activity;
   protected final ProcessConstants.ExecutionMode executionMode;
   protected final Enquiry currentEnquiry;
   protected final Enquiry repliedEnquiry;


   /**
    * Builds a fresh session: resumed is false and savepoint is null. The user attributes are
    * handed to the superclass.
    */
   public DefaultSimpleSessionContext(String sessionID, EBPInstanceReference ebpIR, SerialisableDataContext dataContext, ActivityInstance activity, ProcessConstants.ExecutionMode executionMode,
         Enquiry currentEnquiry, Enquiry repliedEnquiry, Map<String, String> userAttributes) {
      super(userAttributes);
      this.sessionID = sessionID;
      this.resumed = false;
      this.savepoint = null;
      this.ebpIR = ebpIR;
      this.dataContext = dataContext;
      this.activity = activity;
      this.executionMode = executionMode;
      this.currentEnquiry = currentEnquiry;
      this.repliedEnquiry = repliedEnquiry;
   }

   /**
    * Builds a resumed session: resumed is true and the savepoint is stored as given, even if null.
    * In that case isResumed returns true while getSavepoint returns null.
    */
   public DefaultSimpleSessionContext(String sessionId, String savepoint, EBPInstanceReference ebpIr, SerialisableDataContext dataContext, ActivityInstance activity, ProcessConstants.ExecutionMode executionMode,
         Enquiry currentEnquiry, Enquiry repliedEnquiry, Map<String, String> userAttributes) {
      super(userAttributes);
      this.sessionID = sessionId;
      this.resumed = true;
      this.savepoint = savepoint;
      this.ebpIR = ebpIr;
      this.dataContext = dataContext;
      this.activity = activity;
      this.executionMode = executionMode;
      this.currentEnquiry = currentEnquiry;
      this.repliedEnquiry = repliedEnquiry;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public String getSessionID() {
      return this.sessionID;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isResumed() {
      return this.resumed;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getSavepoint() {
      return this.savepoint;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public EBPInstanceReference getEBPInstanceReference() {
      return this.ebpIR;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SerialisableDataContext getDataContext() {
      return this.dataContext;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ActivityInstance getActivityInstance() {
      return this.activity;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isTestMode() {
      boolean ret = false;
      // Switching on a null enum throws NullPointerException, so this check is what makes a
      // missing mode yield false.
      if (this.executionMode != null) {
         switch (this.executionMode) {
            case SUBSTITUTED_TEST:
            case COMPONENT_TEST:
               ret = true;
               break;
            case PRODUCTION:
            case VIEW_ONLY:
            default:
               ret = false;
               break;
         }
      }
      return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isViewOnly() {
      // Identity comparison is valid for enum constants and returns false for a null mode without
      // needing a separate null check.
      if (this.executionMode == ProcessConstants.ExecutionMode.VIEW_ONLY) {
         return true;
      }
      return false;
   }

   @Override
   public Enquiry getCurrentEnquiry() {
      return this.currentEnquiry;
   }

   @Override
   public Enquiry getRepliedEnquiry() {
      return this.repliedEnquiry;
   }
}
