package de.bellero.adept2.base.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Parsing the configured or default values of described properties.
 */
class ConfigurationDescriptionToolsTest
{
	/** An ordinary decimal that has no exact float form is still a FLOAT value. */
	@Test
	void aDecimalParsesAsFloat()
	{
		assertEquals(0.1f, ConfigurationDescriptionTools.parseFloatPropertyValue("0.1"));
	}
}
