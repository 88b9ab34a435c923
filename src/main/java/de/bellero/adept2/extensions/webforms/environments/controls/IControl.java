/*
 * Declares what every web-form control offers: initialisation with the runtime context, attribute
 * and script maps with single-entry accessors, a value, placement in a subtable view by row, and
 * draw, which appends the control's HTML to a shared buffer.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;

import java.util.List;
import java.util.Map;

/**
 * A control of a web form: its attributes and scripts, its value and its HTML output. The
 * ControlManager creates the implementations by name, with their no-argument constructor, and
 * initialises them with {@link #init(RuntimeContext)}; {@link Control} is their base class.
 *
 */
public interface IControl {

    public void init(final RuntimeContext runtimeContext);
    public void setSubtableViewElement(final boolean isSubtableElement);
    public boolean isSubtableViewElement();
    public int getRow();
    public void setRow(final int row);
    public Map<String, String> getAttributes();
    public boolean hasAttribute(final String attributeName);
    public String getAttribute(final String attributeName);
    public void setAttribute(final String attributeName, final String attributeValue);
    public void setAttributes(final Map<String, String> controlAttributes);
    /**
     * draw appends to the given builder instead of returning a string, so several controls can be
     * written into one buffer.
     */
    public void draw(final StringBuilder sb);
    public Map<String, String> getScripts();
    public void setScripts(final Map<String, String> controlScripts);
    public String getScript(final String scriptName);
    public void setScript(final String scriptName, final String scriptValue);
    public List<String> getDependentControlsForReload();
    public boolean isCheckbox();
    public void setSubtableView(final String subtableName);
    public String getSubtableView();
    public void setValue(final String value);
    public String getValue();
    public String getClassName();
}
