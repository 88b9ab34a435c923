/*
 * Named "Scripts" group node that adds no properties of its own.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

@SuppressWarnings("nls")
public class ScriptsProperties extends AbstractPropertyNode {

    public ScriptsProperties(AbstractWorksheetNode inParent) {
        super(inParent);
        setNodeContextName("Scripts");
    }
}
