/*
 * Extends the JDT colour manager with twelve Groovy highlight colours, each bound under its own
 * preference key and read from this plug-in's preference store. Construction registers a listener
 * on that store and then binds all twelve colours; dispose releases the colours and removes the
 * listener again. When a highlight colour preference changes, the listener unbinds that key, and
 * in this class the colour is bound again only when initialize runs.
 */
package org.codehaus.groovy.eclipse.editor;

import de.bellero.adept2.extensions.scripting.ui.groovy.Activator;

import org.eclipse.jdt.internal.ui.text.JavaColorManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class GroovyColorManager extends JavaColorManager {

    /**
     * Filters store events down to the non-bold Groovy highlight keys; for example, a change to
     * "groovy.editor.highlight.strings.color" unbinds that colour, while
     * "groovy.editor.highlight.strings.color_bold" is ignored.
     */
    private class ColorPreferencesChangeListener implements IPropertyChangeListener {
        /**
         * The != test compares object identity, so a new value that equals the old one but is held
         * in a different object still triggers the unbind.
         */
        public void propertyChange(PropertyChangeEvent event) {

            // drop the bound color when a Groovy highlight color preference changes
            if (event.getProperty().startsWith("groovy.editor.highlight")
                    && !event.getProperty().endsWith("_bold")
                    && event.getNewValue() != event.getOldValue()) {

                unbindColor(event.getProperty());
            }
        }
    }

    /**
     * Kept in a field so that dispose can remove exactly the listener the constructor added.
     */
    private ColorPreferencesChangeListener changeListener = new ColorPreferencesChangeListener();

    public GroovyColorManager() {
        Activator.getDefault().getPreferenceStore()
                .addPropertyChangeListener(changeListener);
        // Binding in the constructor means all twelve colours exist as soon as the manager is
        // created.
        initialize();
    }

    @Override
    public void dispose() {
        // Releases the colours through the JDT manager first, then detaches from the preference
        // store, so no further events reach this manager.
        super.dispose();
        Activator.getDefault().getPreferenceStore()
                .removePropertyChangeListener(changeListener);
    }

    /**
     * Each preference key doubles as the colour key, and PreferenceConverter turns its stored
     * value into an RGB. A new highlight colour must be added here and in uninitialize, and it
     * must use the "groovy.editor.highlight" prefix if the listener is to react to its changes.
     */
    public void initialize() {
        bindColor("groovy.editor.highlight.activityParameter.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.activityParameter.color"));
        bindColor("groovy.editor.highlight.scriptingExtension.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.scriptingExtension.color"));
        bindColor("groovy.editor.highlight.gjdk.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.gjdk.color"));
        bindColor("groovy.editor.highlight.javakeywords.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.javakeywords.color"));
        bindColor("groovy.editor.highlight.javatypes.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.javatypes.color"));
        bindColor("groovy.editor.highlight.strings.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.strings.color"));
        bindColor("groovy.editor.highlight.numbers.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.numbers.color"));
        bindColor("groovy.editor.highlight.default.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.default.color"));
        bindColor("groovy.editor.highlight.annotation.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.annotation.color"));
        bindColor("groovy.editor.highlight.bracket.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.bracket.color"));
        bindColor("groovy.editor.highlight.return.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.return.color"));
        bindColor("groovy.editor.highlight.operator.color",
                PreferenceConverter.getColor(getGroovyPreferenceStore(),
                        "groovy.editor.highlight.operator.color"));
    }

    /**
     * Unbinds the same twelve keys that initialize binds, so the two lists must stay in step.
     */
    public void uninitialize() {
        unbindColor("groovy.editor.highlight.activityParameter.color");
        unbindColor("groovy.editor.highlight.scriptingExtension.color");
        unbindColor("groovy.editor.highlight.gjdk.color");
        unbindColor("groovy.editor.highlight.javakeywords.color");
        unbindColor("groovy.editor.highlight.javatypes.color");
        unbindColor("groovy.editor.highlight.strings.color");
        unbindColor("groovy.editor.highlight.numbers.color");
        unbindColor("groovy.editor.highlight.default.color");
        unbindColor("groovy.editor.highlight.annotation.color");
        unbindColor("groovy.editor.highlight.bracket.color");
        unbindColor("groovy.editor.highlight.return.color");
        unbindColor("groovy.editor.highlight.operator.color");
    }

    /**
     * This is the same store the constructor listens on, so the colours read here are the ones
     * whose changes the listener sees.
     */
    private IPreferenceStore getGroovyPreferenceStore() {
        return Activator.getDefault().getPreferenceStore();
    }

}
