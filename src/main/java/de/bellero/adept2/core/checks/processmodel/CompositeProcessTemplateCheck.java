/*
 * Combines several checks into one ProcessTemplateCheck that passes only if every check passes.
 */
package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;

public class CompositeProcessTemplateCheck implements ProcessTemplateCheck {

    private ProcessTemplateCheck[] checks;

    public CompositeProcessTemplateCheck(ProcessTemplateCheck... checks) {
        this.checks = checks;
    }

    @Override
    public boolean performCheck(Template t, NodeRelations rel, CheckReport report) {
        boolean ok = true;
        for (ProcessTemplateCheck check : checks)
            ok &= check.performCheck(t, rel, report);
        return ok;
    }

}
