/*
 * Tests ProcessRepositoryContentProvider over in-memory templates served through proxies: a
 * ProcessTemplateManager proxy answers with a set of templates, and a ProcessRepository proxy
 * answers with that manager. Static setup registers a processrepositorybrowser activator whose
 * administration service proxy returns null for everything; teardown removes it. The first test
 * walks the flat list and the version hierarchy, with outdated templates hidden and then shown.
 * The second test shrinks the live template set and reloads one type.
 */
package de.bellero.adept2.ui.processrepositorybrowser.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.model.filter.defaultimplementation.DefaultFilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The process repository browser lists the templates of each process type; outdated templates are hidden unless
 * asked for, and in the version hierarchy an outdated template stays as long as a current one descends from it.
 */
class ProcessRepositoryContentProviderTest
{
	/**
	 * Shared by the helpers and the tests for building template proxies and process types.
	 */
	static final DefaultProcessModelFactory PMF = new DefaultProcessModelFactory(null);

	/** The provider reads the repository in the session of the activator's administration service. */
	@BeforeAll
	static void activator() throws Exception
	{
		// Every call on the administration service proxy returns null.
		Activator activator = new Activator();
		Field as = AbstractActivator.class.getDeclaredField("as");
		as.setAccessible(true);
		as.set(activator, Proxy.newProxyInstance(ProcessRepositoryContentProviderTest.class.getClassLoader(),
				new Class<?>[] { AdministrationService.class }, (proxy, method, args) -> null));
		activators().put(Activator.class, activator);
	}

	@AfterAll
	static void noActivator() throws Exception
	{
		activators().remove(Activator.class);
	}

	@SuppressWarnings("unchecked")
	static Map<Object, Object> activators() throws Exception
	{
		Field instances = AbstractActivator.class.getDeclaredField("instances");
		instances.setAccessible(true);
		return (Map<Object, Object>) instances.get(null);
	}

	/**
	 * Builds a released template proxy of the given type whose ID string is also its name. The
	 * outdated flag is passed to two parameters of the reference, and parent and children form the
	 * version tree links.
	 */
	static TemplateProxy template(String type, UUID id, boolean outdated, UUID parent, UUID... children)
	{
		return PMF.createTemplateProxy(PMF.createTemplateReference(id, type, "1", id.toString(), "", null, null, null, null, null, null, true,
				TemplateUsage.NO_SUBPROCESS, TemplateBuildtimeState.RELEASED, true, outdated, outdated, true, true, true, true, true, true),
				parent, Arrays.asList(children), null, 0, 0, "1", null);
	}

	/**
	 * Every method of the proxy, including the Object methods it forwards, returns the same
	 * answer.
	 */
	static Object proxy(Class<?> type, Object answer)
	{
		return Proxy.newProxyInstance(ProcessRepositoryContentProviderTest.class.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answer);
	}

	@Test
	void outdatedTemplatesHiddenUnlessACurrentOneDescends()
	{
		// Version tree: r has children c1 and c3, and c1 has c2. Only c2 is current, and o is a
		// lone outdated root of another type.
		UUID r = UUID.randomUUID(), c1 = UUID.randomUUID(), c2 = UUID.randomUUID(), c3 = UUID.randomUUID(), o = UUID.randomUUID();
		TemplateProxy root = template("orders", r, true, null, c1, c3), child = template("orders", c1, true, r, c2);
		TemplateProxy current = template("orders", c2, false, c1), dead = template("orders", c3, true, r);
		TemplateProxy old = template("archive", o, true, null);
		Set<TemplateProxy> all = new HashSet<>(Arrays.asList(root, child, current, dead, old));
		// The manager proxy hands out the live set, so later changes to it are seen on the next
		// read.
		ProcessTemplateManager templates = (ProcessTemplateManager) proxy(ProcessTemplateManager.class, all);
		ProcessRepository repository = (ProcessRepository) proxy(ProcessRepository.class, templates);
		ProcessType orders = PMF.createProcessType("orders", root), archive = PMF.createProcessType("archive", old);

		ProcessRepositoryContentProvider p = new ProcessRepositoryContentProvider(repository, new DefaultFilterFactory());
		// the list of a type: only the current template
		assertArrayEquals(new Object[] { current }, p.getChildren(orders));
		// Archive holds only an outdated template, so its flat list is empty.
		assertEquals(0, p.getChildren(archive).length);
		assertFalse(p.hasChildren(archive));
		assertTrue(p.hasChildren(orders));

		// the hierarchy: the outdated ancestors of the current template stay, a type of outdated templates is empty
		p.setShowFullHierarchy(true);
		// In the hierarchy, a type's child is its root template, which is kept because the current
		// template descends from it.
		assertArrayEquals(new Object[] { root }, p.getChildren(orders));
		assertArrayEquals(new Object[] { child }, p.getChildren(root), "the outdated branch without a current template is hidden");
		assertArrayEquals(new Object[] { current }, p.getChildren(child));
		// For a type whose only template is hidden, the hierarchy returns null rather than an
		// empty array.
		assertNull(p.getChildren(archive));

		p.setHideOutdated(null, false);
		assertArrayEquals(new Object[] { old }, p.getChildren(archive));
		// With outdated templates shown, the dead branch appears next to child.
		assertArrayEquals(new Object[] { child, dead }, p.getChildren(root));
		p.setShowFullHierarchy(false);
		// Compared as sets, since no order of the flat list is asserted; the archive template
		// never appears under orders.
		assertEquals(new HashSet<>(Arrays.asList(root, child, current, dead)), new HashSet<>(List.of(p.getChildren(orders))));
	}

	/** Reloading a process type after one of its templates was deleted drops that template from the list. */
	@Test
	void reloadingATypeDropsADeletedTemplate()
	{
		// Two current templates, with c the child of r.
		UUID r = UUID.randomUUID(), c = UUID.randomUUID();
		TemplateProxy root = template("orders", r, false, null, c), gone = template("orders", c, false, r);
		Set<TemplateProxy> all = new HashSet<>(Arrays.asList(root, gone));
		ProcessTemplateManager templates = (ProcessTemplateManager) proxy(ProcessTemplateManager.class, all);
		ProcessRepository repository = (ProcessRepository) proxy(ProcessRepository.class, templates);
		ProcessRepositoryContentProvider p = new ProcessRepositoryContentProvider(repository, new DefaultFilterFactory());

		// Removing the template from the set the manager proxy returns stands for its deletion in
		// the repository.
		all.remove(gone);
		// Reloads the orders type by name, with a null first argument.
		p.update(null, "orders");
		assertArrayEquals(new Object[] { root }, p.getChildren(PMF.createProcessType("orders", root)));
	}
}
