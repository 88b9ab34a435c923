/*
 * Builds an EngineProvider on an empty library directory and checks which engine names it offers
 * and which adapter class each name maps to. An unknown name returns null.
 */
package de.bellero.adept2.extensions.scripting.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.extensions.scripting.engines.bsh.BshScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.engines.bsh.BshScriptWizardSupport;
import de.bellero.adept2.extensions.scripting.engines.groovy.GroovyScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.engines.javascript.JavaScriptEngineAdapter;

import java.nio.file.Path;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which script engines a scripting activity can choose from.
 */
class EngineProviderTest
{
	@Test
	void dedicatedAdaptersWinOverTheirJsr223Engines(@TempDir Path libDir) throws Exception
	{
		// The provider is closed by try-with-resources, and the empty temp directory means only
		// engines found on the test classpath can appear.
		try (EngineProvider provider = new EngineProvider(libDir.toString(), Logger.getLogger(getClass().getName())))
		{
			// BeanShell and Groovy also ship JSR-223 factories; they must not show up a second time as jsr223-*
			assertEquals(Set.of("bsh", "groovy", "javascript"), provider.getScriptEngineAdapters().keySet());
			assertInstanceOf(BshScriptEngineAdapter.class, provider.getScriptEngineAdapter("bsh"));
			assertInstanceOf(GroovyScriptEngineAdapter.class, provider.getScriptEngineAdapter("groovy"));
			assertInstanceOf(JavaScriptEngineAdapter.class, provider.getScriptEngineAdapter("javascript"));
			// Besides its engine adapter, "bsh" also has wizard support of its own class.
			assertInstanceOf(BshScriptWizardSupport.class, provider.getScriptWizardSupport("bsh"));
			// A name with no adapter gives null rather than an exception.
			assertNull(provider.getScriptEngineAdapter("python"));
		}
	}
}
