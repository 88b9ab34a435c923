/*
 * Round-trips an activity template definition through ActivityModelXMLExport and
 * ActivityModelXMLImport with the same factory. It checks that explicitly set values return
 * unchanged and that values passed as null come back marked as inherited. The definition carries
 * one read parameter with a default, an option and a user attribute, and one write parameter with
 * a failure flag. Its configuration holds a value with XML-special characters.
 */
package de.bellero.adept2.model.activitymodel.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * An activity template definition copied out of the activity repository as XML and pasted back: its own values,
 * parameters and configuration come back, what it inherits stays inherited.
 */
class ActivityTemplateDefinitionXMLTest
{
	@Test
	void copiedDefinitionPastesBackWithOwnAndInheritedValues() throws Exception
	{
		ActivityModelFactory amf = new DefaultActivityModelFactory();
		// Optional TRUE, default "1.5" and the "unit" attribute are set, while the virtual flag is
		// left null so it must come back as inherited.
		StorageActivityModelParameter in = amf.createStorageParameter("amount", "the amount", null, AdeptDataType.FLOAT, null, null, Boolean.TRUE,
				null, null, "1.5", null, null, null, Collections.singletonMap("unit", "EUR"));
		// Only the flag read back as isFailure is set, to FALSE, so a false value must survive
		// rather than be dropped.
		StorageActivityModelParameter out = amf.createStorageParameter("ok", null, null, AdeptDataType.BOOLEAN, null, null, null, null,
				Boolean.FALSE, null, null, null, null, null);
		Map<String, String> values = new HashMap<>();
		// The "&" in the value must be escaped in the XML and restored on import.
		values.put("url", "http://example.org/?a=1&b=2");
		StorageActivityConfiguration conf = amf.createStorageActivityConfiguration(values, Collections.singletonMap("user", "amount"),
				new HashMap<>(), new HashSet<>(Arrays.asList("url")));
		UUID id = UUID.randomUUID();
		// "dev <notes>" exercises escaping of angle brackets. The null arguments, including
		// description and implementation class, are the values expected back as inherited. The
		// Boolean.TRUE is the view-only support checked below.
		StorageActivityTemplateDefinition atd = amf.createStorageActivityTemplateDefinition("Mail", "send", "default", id, "Send invoice",
				null, "dev <notes>", 3, State.IN_PRODUCTION, null, Arrays.asList("lib/a.jar", "lib/b.jar"), null, new byte[] { 1, 2, 3 }, null, null,
				Boolean.TRUE, null, null, null, null, conf, null, null, Collections.singletonMap("amount", in),
				Collections.singletonMap("ok", out), null, null, null, null);

		String xml = new ActivityModelXMLExport().activityTemplateDefinitionToString(atd);
		// The import uses the same factory so the result is comparable field by field with the
		// original.
		StorageActivityTemplateDefinition back = new ActivityModelXMLImport(amf).getActivityTemplateDefinition(xml);

		assertEquals(id, back.getID());
		assertEquals("Mail", back.getExecutableComponentName());
		assertEquals("send", back.getOperationName());
		assertEquals("default", back.getConfigurationSetName());
		assertEquals("Send invoice", back.getName());
		assertEquals("dev <notes>", back.getDeveloperDescription());
		assertEquals(3, back.getRevision());
		assertEquals(State.IN_PRODUCTION, back.getState());
		assertEquals(Arrays.asList("lib/a.jar", "lib/b.jar"), back.getClassPath());
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getSystemComponent());
		assertTrue(back.supportsViewOnly());
		// inherited values stay inherited
		assertTrue(back.isDescriptionInherited());
		assertTrue(back.isImplementationClassInherited());
		assertTrue(back.isSupportsTestExecutionInherited());
		// View-only support was set explicitly, so unlike the null-valued properties it is not
		// inherited.
		assertFalse(back.isSupportsViewOnlyInherited());
		assertEquals(conf, back.getConfiguration());
		// Compared with the original's value whatever it is, since no test configuration was set.
		assertEquals(atd.getTestConfiguration(), back.getTestConfiguration());

		StorageActivityModelParameter amount = back.getParameters(AccessType.READ).get("amount");
		assertEquals(AdeptDataType.FLOAT, amount.getDataType());
		assertEquals(Boolean.TRUE, amount.isOptional());
		assertTrue(amount.isVirtualInherited());
		assertEquals("1.5", amount.getDefaultValue());
		assertEquals("EUR", amount.getUserAttributes().get("unit"));
		StorageActivityModelParameter ok = back.getParameters(AccessType.WRITE).get("ok");
		assertEquals(Boolean.FALSE, ok.isFailure());
		// Exactly one write parameter comes back, so the read parameter does not also appear under
		// WRITE.
		assertEquals(1, back.getParameters(AccessType.WRITE).size());
	}
}
