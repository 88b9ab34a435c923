/*
 * Bundles the temporal process-template checks into one composite check. The composite holds only
 * a BasicTemporalProcessCheck, built from the same configuration, check service and registry that
 * this constructor receives.
 */
package de.bellero.adept2.core.checks.processmodel.timemodel;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.CompositeProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;

import org.apache.commons.configuration2.Configuration;

public class AllTemporalProcessChecks extends CompositeProcessTemplateCheck {

	public AllTemporalProcessChecks(Configuration configuration, ProcessCheckService checkService, Registry registry) {
		super(new ProcessTemplateCheck[]{
				new BasicTemporalProcessCheck(configuration, checkService, registry)});
	}

}
