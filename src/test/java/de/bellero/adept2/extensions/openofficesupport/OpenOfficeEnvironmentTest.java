/*
 * Runs an execution environment through the shared harness whose run method only builds an
 * OpenOfficeEnvironment from the activity data and logger, with nulls for its four other
 * arguments. The built environment is kept in an AtomicReference and inspected after the harness
 * returns.
 */
package de.bellero.adept2.extensions.openofficesupport;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The document parameters an office activity reads when its environment is set up.
 */
class OpenOfficeEnvironmentTest
{
	/** A "Document Output" URI input that carries no value means there is no output document. */
	@Test
	void documentOutputUriWithoutValueMeansNoOutputDocument() throws Exception
	{
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		// The URI input is present but its value is null.
		in.put(param("Document Output", AdeptDataType.URI, null), null);
		AtomicReference<OpenOfficeEnvironment> env = new AtomicReference<>();
		GenericExeExecutionEnvironmentTest.run(ai -> new ExecutionEnvironment(ai)
		{
			@Override
			public void run()
			{
				// The anonymous subclass exposes actData and logger, which the harness filled from
				// the conf and inputs. The AtomicReference carries the object out of run.
				env.set(new OpenOfficeEnvironment(null, null, null, null, this.actData, this.logger));
			}
		}, "de.bellero.ooo.OpenOffice", "createDocument", conf(), in, List.of(), new AtomicBoolean(), null);
		// The environment is AutoCloseable, so try-with-resources closes it after the assertions,
		// even when they fail.
		try (OpenOfficeEnvironment e = env.get())
		{
			assertFalse(e.hasOutputDocument());
			assertNull(e.getDocumentOutputURI());
		}
	}
}
