/*
 * A service whose only job is to hand out its OrgPolicyScriptHandler; PolicyResolution registers
 * such services by URI per script type.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

/**
 * A service that registers itself at the policy resolution for a script type and hands out its
 * {@link OrgPolicyScriptHandler}.
 */
@ProxyAllow
public interface OrgPolicyScriptService extends ADEPT2Service
{
	@ProxyFollow
	OrgPolicyScriptHandler getOrgPolicyScriptHandler();
}
