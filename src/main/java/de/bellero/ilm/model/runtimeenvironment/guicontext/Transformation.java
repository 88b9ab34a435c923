package de.bellero.ilm.model.runtimeenvironment.guicontext;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Converts ADEPT GUI contexts into ILM GUI contexts.
 */
public class Transformation {

    /**
     * Transforms an ADEPT GUI context to an ILM GUI context.
     *
     * @param context
     *            an ADEPT GUI context.
     * @param session
     *            the current ADEPT session.
     * @param activity
     *            the corresponding activity.
     * @param logger
     *            the logger.
     * @return the ILM GUI context.
     * @throws IncompatibleGuiContextException
     *             if the provided GUI context is not a {@link TransferableGUIContext}.
     * @throws InvalidDataContainerException
     *             if a data container could not be created.
     */
    public static GuiContext toIlm(GUIContext context, SessionToken session, EbpInstanceReference activity, Logger logger) throws IncompatibleGuiContextException, InvalidDataContainerException
    {
        GuiContext ret = null;
        Throwable serialExcp = null;

        // Only a Serializable context can be copied. Any other context leaves ret null and ends in
        // the exception below.
        if(context instanceof Serializable)
        {
            try
            {
                // The transferable check is made on the deserialized copy, not on the original. A
                // context that serializes to another class, for example through writeReplace, can
                // still qualify.
                Serializable newContext = StreamTools.cloneViaStream((Serializable)context, Serializable.class);
                if(newContext instanceof TransferableGUIContext)
                    ret = toIlm((TransferableGUIContext)newContext, session, activity, logger);
            }
            catch(IOException ioe)
            {
                // The IOException is not rethrown here. It becomes the cause of the
                // IncompatibleGuiContextException thrown below.
                serialExcp = ioe;
            }
        }

        // ret is null in three cases: the context is not serializable, its copy is not a
        // TransferableGUIContext, or the copy failed.
        if(ret == null)
        {
            // The activity has already been started or resumed on the runtime manager when this
            // fails. The message says so.
            String msg = "The GUI context of activity 'inst: %s, inst-log-ID: %s, node: %s, iteration: %s, em: %s' is not a transferable GUI context. Please check the configuration of the corresponding GUI manager and make sure, only to start or resume activities that have an appropriate GUI context.\nNote that the activity is now running on the corresponding runtime manager!";
            // activity must not be null, since five of its fields fill the five placeholders.
            msg = String.format(msg, activity.instanceId, activity.instanceLogId, activity.nodeId, activity.nodeIteration, activity.executionManagerUris);

            IncompatibleGuiContextException excp;
            // With a cause, the message and cause constructor is used. Without one, the default
            // constructor is used and the inherited message field is assigned directly.
            if(serialExcp != null)
                excp = new IncompatibleGuiContextException(msg, serialExcp);
            else
            {
                excp = new IncompatibleGuiContextException();
                excp.message = msg;
            }
            throw excp;
        }

        return ret;
    }

    /**
     * Transforms an ADEPT transferable GUI context to an ILM GUI context.
     *
     * @param tgc
     *            an ADEPT transferable GUI context.
     * @param session
     *            the current ADEPT session.
     * @param activtiy
     *            the corresponding activity.
     * @param logger
     *            the logger.
     * @return the ILM GUI context.
     * @throws IncompatibleGuiContextException
     *             if the GUI context is incompatible.
     * @throws InvalidDataContainerException
     *             if a data container could not be created.
     */
    public static GuiContext toIlm(TransferableGUIContext tgc, SessionToken session, EbpInstanceReference activtiy, Logger logger) throws IncompatibleGuiContextException, InvalidDataContainerException
    {
        GuiContext ret = new GuiContext();

        // Each ADEPT part is converted by the transformation of its own package. The logger is
        // passed on to the execution conversions.
        ret.actInstance = de.bellero.ilm.model.execution.Transformation.toIlm(tgc.getActivityInstance(), logger);
        ret.ebpInstRef = de.bellero.ilm.model.processmodel.Transformation.toIlm(tgc.getEBPInstanceReference());
        ret.sessionId = tgc.getSessionID();
        // session is needed only here, to convert the execution context.
        ret.executionContext = de.bellero.ilm.model.execution.Transformation.toIlm(session, tgc.getExecutionContext(), logger);
        ret.transferredGuiContextId = tgc.getTransferredGUIContextID();
        // The attributes are handed over through a callback. ret must stay effectively final so
        // that the lambda can capture it.
        de.bellero.ilm.util.Transformation.toIlm(tgc.getGUIContextAttributes(), a -> ret.guiContextAttributes = a);
        // The locale is stored as a language tag, for example Locale.US becomes "en-US".
        ret.langTag = ObjectTools.transformNullSafe(tgc.getLocale(), l -> l.toLanguageTag());

        return ret;
    }

}
