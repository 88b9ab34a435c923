/*
 * Groups one event binding under "Event Action": an event type, an action kind and the action text
 * itself.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

@SuppressWarnings("nls")
public class EventActionProperties extends AbstractPropertyNode {

    public EventActionProperties(AbstractWorksheetNode inParent) {
        super(inParent);
        setNodeContextName("Event Action");

        addProperty("type", WorksheetPropertyConstants.WorksheetPropertyType.EVENT_ACTION_TYPE, "");
        // The default action kind is the display name of SCRIPT, stored as a string, not the enum
        // constant.
        addProperty("actiontype", WorksheetPropertyConstants.WorksheetPropertyType.EVENT_ACTION_ACTIONTYPE, WorksheetPropertyConstants.ScriptEventActionType.SCRIPT.displayName());
        addProperty("action", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
    }
}
