/*
 * Checks that Transformation.toIlm maps each of three platform exceptions to its own ILM transfer
 * type rather than to that of a superclass. It also checks that fields carry over: the message of
 * a configuration exception, and the cluster name, service type and instance name of an
 * unknown-service exception.
 */
package de.bellero.ilm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;

import org.junit.jupiter.api.Test;

/**
 * {@link Transformation#toIlm(Throwable)} maps ConfigurationException and ServiceNotKnownException, subclasses of
 * AbortServiceException, and ScriptEnvironmentException and ScriptEvaluationException, subclasses of ScriptException,
 * to their own transfer types.
 */
class ExceptionSubtypeOrderTest
{
	@Test
	void subclassExceptionsReachTheirOwnTransferType()
	{
		de.bellero.ilm.base.configuration.ConfigurationException conf = assertInstanceOf(
				de.bellero.ilm.base.configuration.ConfigurationException.class,
				Transformation.toIlm(new ConfigurationException("key 'Url' missing")));
		// The message passes unchanged into the message field of the transfer object.
		assertEquals("key 'Url' missing", conf.message);

		assertInstanceOf(de.bellero.ilm.base.service.ServiceNotKnownException.class,
				Transformation.toIlm(new ServiceNotKnownException("OrgModelManager", "no such service")));
		assertInstanceOf(de.bellero.ilm.model.scripts.ScriptEnvironmentException.class,
				Transformation.toIlm(new ScriptEnvironmentException("no engine")));
	}

	@Test
	void unknownServiceKeepsItsClusterTypeAndInstanceNames()
	{
		de.bellero.ilm.base.service.ServiceNotKnownException snke = assertInstanceOf(
				de.bellero.ilm.base.service.ServiceNotKnownException.class,
				Transformation.toIlm(new ServiceNotKnownException("main", "OrgModelManager", "om1")));
		assertEquals("main", snke.clusterName);
		assertEquals("OrgModelManager", snke.serviceType);
		assertEquals("om1", snke.serviceInstance);
	}
}
