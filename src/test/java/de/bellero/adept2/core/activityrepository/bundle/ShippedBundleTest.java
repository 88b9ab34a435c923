/*
 * Imports the activity bundle shipped with the application into a fresh repository and releases
 * it, as on a first start. It then walks the bundle's "atd/" zip entries to look up every released
 * activity template definition. For each one it loads the implementation class and checks that it
 * is an ExecutableComponent with the constructor the runtime registry calls. It counts the
 * definitions and checks the two generic operations that the Java and WSDL importers use.
 */
package de.bellero.adept2.core.activityrepository.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.ArFixture;
import de.bellero.adept2.core.activityrepository.defaultimplementation.DefaultActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * The activity bundle shipped in <code>conf/acb</code> imports into an empty activity repository and is released there, as the repository does on its first start; every activity
 * template names an executable component that loads and has the constructor the runtime registry calls for it
 * (with the registry for system components), and the operations the Java and WSDL importers build on are there.
 */
class ShippedBundleTest
{
	@Test
	void shippedBundleImportsAndItsComponentsLoad() throws Exception
	{
		// The path is relative, so the test must run with the project directory as working
		// directory.
		File acb = new File("conf/acb/activity-types.acb");
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		long branch = ar.getRevisionManager().createBranch(session, "shipped").getBranch();
		BundleImport.importBundle(session, ar, new DefaultActivityModelFactory(), acb, branch, null);
		// Releasing makes the imported objects reachable through the getLatest methods used below.
		ar.getRevisionManager().releaseBranch(session, branch, null);

		int atds = 0;
		// The archive is read directly so the list of definitions comes from the bundle itself,
		// not from the repository.
		try (ZipFile zip = new ZipFile(acb))
		{
			for (String entry : Collections.list(zip.entries()).stream().map(e -> e.getName()).filter(n -> n.startsWith("atd/")).toList())
			{
				// An entry "atd/A/B/C" becomes ["A", "B", "C"]: component, operation and
				// definition name, in the order getLatestATD takes them.
				String[] names = entry.substring(4).split("/");
				ActivityTemplateDefinition atd = ar.getATDManager().getLatestATD(session, names[0], names[1], names[2]);
				// Throws ClassNotFoundException, failing the test, when the named class is not on
				// the test class path.
				Class<?> component = Class.forName(atd.getImplementationClass());
				// The entry name is the failure message, so a failing run shows which definition
				// is wrong.
				assertTrue(ExecutableComponent.class.isAssignableFrom(component), entry);
				// System components are constructed with the registry as well; getConstructor
				// throws NoSuchMethodException when the needed constructor is missing.
				if (atd.getSystemComponent() != null)
				{
					component.getConstructor(ActivityInstance.class, Registry.class);
				}
				else
				{
					component.getConstructor(ActivityInstance.class);
				}
				atds++;
			}
		}
		// The number of definitions in the shipped bundle; this value must change whenever
		// definitions are added to or removed from the bundle.
		assertEquals(49, atds);
		assertEquals("Generic Java Operation", ar.getOperationManager()
				.getLatestOperation(session, "de.bellero.java.StaticJavaCall", "Generic Java Operation").getName());
		assertEquals("Generic WebService Operation", ar.getOperationManager()
				.getLatestOperation(session, "de.bellero.webservice.JaxWS", "Generic WebService Operation").getName());
	}
}
