/*
 * session builds a session token signed with a freshly generated RSA key, and data supplies three
 * inputs. ParameterRefResolver.getProxy wraps a node so its text getters return the text with the
 * inputs filled in. getFormattedReplacedString fills a single string. ParameterResolvingMap fills
 * plug-in attributes according to the plug-in's data class.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.systemdata.DefaultSystemDataFormatterFactory;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.util.SecurityTools;

import java.io.Serializable;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A node shown in the worklist with the instance's data filled into its name, description and staff rule; a
 * reference the data cannot serve shows the null marker, one of another type is refused; plug-in data attributes
 * are resolved only where the plug-in's view declares them as system data consumers.
 */
class ParameterRefResolverTest
{
	/**
	 * A 1024-bit RSA pair: the private key signs the token, and the factory receives the public
	 * key's modulus and exponent.
	 */
	static SessionToken session() throws Exception
	{
		KeyPairGenerator g = SecurityTools.getRSAKeyPairGenerator();
		g.initialize(1024);
		KeyPair ca = g.generateKeyPair();
		SignedSecurityToken token = new SignedSecurityToken(QualifiedAgent.create(7, "meier", 8, "clerk"), Arrays.asList("read"), ca.getPrivate());
		RSAPublicKey pub = (RSAPublicKey) ca.getPublic();
		// The session token is handed out for a single URI.
		return new DefaultSessionFactory(token, pub.getModulus(), pub.getPublicExponent()).getSessionToken(new URI[] { URI.create("adept2:/client") });
	}

	static SimpleInputDataContainer data()
	{
		// id is an INTEGER with value 42L, which %i:id% in the node's name turns into 42.
		return new SimpleInputDataContainer(Map.of("id", AdeptDataType.INTEGER, "customer", AdeptDataType.STRING, "role", AdeptDataType.STRING),
				Map.<String, Serializable> of("id", 42L, "customer", "Meier", "role", "clerk"), null);
	}

	@Test
	void nodeShowsTheInstanceDataInNameDescriptionAndStaffRule() throws Exception
	{
		Node node = new DefaultProcessModelFactory(null).createNode(5, "Check order %i:id%", "For %s:customer%", "Role(name='%s:role%')", null,
				false, null, null, null, null, null, null, null, null);
		// The plug-in lookup answers null for every ID, so no plug-in data takes part here.
		Node shown = ParameterRefResolver.getProxy(node, Node.class, data(), session(), pluginID -> null, new DefaultSystemDataFormatterFactory());

		assertEquals("Check order 42", shown.getName());
		assertEquals("For Meier", shown.getDescription());
		assertEquals("Role(name='clerk')", shown.getStaffAssignmentRule());
		// Getters that carry no text, like the ID, pass through unchanged.
		assertEquals(5, shown.getID());
	}

	@Test
	void missingReferenceShowsNullMarkerAndMistypedOneIsRefused() throws Exception
	{
		SessionToken session = session();
		DefaultSystemDataFormatterFactory formatters = new DefaultSystemDataFormatterFactory();
		// A reference to an input the data lacks becomes the null marker in angle brackets: the
		// ModelLocalisation text for Locale.ROOT and key 0.
		assertEquals("Order <" + ModelLocalisation.get(Locale.ROOT, 0) + ">", ParameterRefResolver.getFormattedReplacedString(session, data(),
				formatters.createFormatter(de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter.class), "Order %i:nothere%"));
		// The name asks for customer as %i, but customer is a STRING.
		Node node = new DefaultProcessModelFactory(null).createNode(5, "Order %i:customer%", "", "", null, false, null, null, null, null, null,
				null, null, null);
		Node shown = ParameterRefResolver.getProxy(node, Node.class, data(), session, pluginID -> null, formatters);
		// The mistyped reference is not caught by getProxy; it throws only when getName is called.
		assertThrows(IllegalStateException.class, shown::getName);
	}

	@Test
	void pluginDataResolvesOnlyTheConsumerAttributesOfItsView() throws Exception
	{
		// For SchedulerData, DelegationRule is resolved while DelegationHandlingProcedureID keeps
		// its reference as written, as the expected map shows.
		Map<String, String> resolved = new ParameterResolvingMap(session(), data(), SchedulerData.class,
				Map.of("DelegationRule", "Role(name='%s:role%')", "DelegationHandlingProcedureID", "%s:customer%"),
				new DefaultSystemDataFormatterFactory());
		assertEquals(Map.of("DelegationRule", "Role(name='clerk')", "DelegationHandlingProcedureID", "%s:customer%"), resolved);
	}
}
