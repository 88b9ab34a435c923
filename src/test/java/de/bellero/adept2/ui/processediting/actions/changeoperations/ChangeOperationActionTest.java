/*
 * Tests when InsertNodeAction is enabled, using a template that holds an AND block and edit part
 * proxies standing in for the selection. Static setup registers a processediting activator and a
 * processvisualisation activator, both with fixed plug-in IDs. The processediting one also gets a
 * modelling service proxy that returns an English agent. Every update call gets a fresh
 * CheckReport, and for the disabled cases lastCheck reads the ID of the failing check. Teardown
 * removes both registrations.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.util.CheckReport;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The change operations view enables an operation for the selected start and end elements: one start with several
 * ends or several starts with one end are each checked, several of both are refused, and the report's last entry
 * tells why an operation is off.
 */
class ChangeOperationActionTest
{
	/**
	 * The actions take their IDs from the plug-ins (the edit parts' settings, too) and the language of their texts
	 * from the active agent.
	 */
	@BeforeAll
	static void registerActivators() throws Exception
	{
		RichAgent agent = new RichAgent(1, "jdoe", 2, "clerk", null, null, null, Locale.ENGLISH, null);
		// Anonymous subclasses override getPluginID so that each activator returns a fixed ID.
		Activator editing = new Activator()
		{
			@Override
			public String getPluginID()
			{
				return "de.bellero.adept2.ui.processediting";
			}
		};
		// The mcs field of AbstractActivator is set by reflection. Its proxy returns the agent for
		// getActiveAgent and null for everything else.
		Field mcs = AbstractActivator.class.getDeclaredField("mcs");
		mcs.setAccessible(true);
		mcs.set(editing, Proxy.newProxyInstance(ChangeOperationActionTest.class.getClassLoader(),
				new Class<?>[] { ModellingClientService.class },
				(proxy, method, args) -> method.getName().equals("getActiveAgent") ? agent : null));
		activators().put(Activator.class, editing);
		activators().put(de.bellero.adept2.ui.processvisualisation.Activator.class, new de.bellero.adept2.ui.processvisualisation.Activator()
		{
			@Override
			public String getPluginID()
			{
				return "de.bellero.adept2.ui.processvisualisation";
			}
		});
	}

	@AfterAll
	static void noActivators() throws Exception
	{
		// Removes both registrations, so later test classes find no activator under these keys.
		activators().remove(Activator.class);
		activators().remove(de.bellero.adept2.ui.processvisualisation.Activator.class);
	}

	/**
	 * Reads the static instances registry; callers put and remove activators keyed by their class.
	 */
	@SuppressWarnings("unchecked")
	static Map<Object, Object> activators() throws Exception
	{
		Field instances = AbstractActivator.class.getDeclaredField("instances");
		instances.setAccessible(true);
		return (Map<Object, Object>) instances.get(null);
	}

	/**
	 * Each part proxy answers only getModel, with the template's node of that ID, and returns null
	 * for every other call. The node is looked up each time getModel is called.
	 */
	static List<IProcessEditPart> parts(ChangeableTemplate t, int... nodeIDs)
	{
		List<IProcessEditPart> ret = new ArrayList<>();
		for (int id : nodeIDs)
		{
			ret.add((IProcessEditPart) Proxy.newProxyInstance(ChangeOperationActionTest.class.getClassLoader(),
					new Class<?>[] { IProcessEditPart.class }, (proxy, method, args) -> method.getName().equals("getModel") ? t.getNode(id) : null));
		}
		return ret;
	}

	static CheckReport report()
	{
		// Each update needs its own report, because lastCheck reads the last entry.
		return new CheckReport(URI.create("adept2://localhost/template"), Locale.ENGLISH);
	}

	/** The check that switched the action off: the report's last entry, which its tool tip shows. */
	static String lastCheck(CheckReport r)
	{
		List<? extends CheckReport.ReportEntry> entries = r.getReportEntries();
		// On an empty report, get(-1) throws, so a disabled case that logged nothing fails the
		// test.
		CheckReport.ReportEntry last = entries.get(entries.size() - 1);
		assertEquals(CheckReport.ResultType.FAILURE, last.getReportEntryType());
		return last.getCheckID();
	}

	@Test
	void insertNodeEnabledPerSelection()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		// The returned IDs are in the order split, first branch, second branch, join, as unpacked
		// on the next line.
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int split = ids[0], a = ids[1], b = ids[2], join = ids[3];
		InsertNodeAction action = new InsertNodeAction();

		action.update(t, parts(t, a), parts(t, join), null, report());
		assertTrue(action.isEnabled());
		action.update(t, parts(t, a, b), parts(t, join), null, report());
		assertTrue(action.isEnabled(), "each branch into the join");
		action.update(t, parts(t, split), parts(t, a, b), null, report());
		assertTrue(action.isEnabled(), "the split into each branch");

		CheckReport r = report();
		// Adding node 1 as a second end gives two starts and two ends. The failing entry then
		// carries the ChangeOperationAction ID rather than the Insert Node one.
		action.update(t, parts(t, a, b), parts(t, join, 1), null, r);
		assertFalse(action.isEnabled(), "several starts and several ends");
		assertEquals("ChangeOperationAction", lastCheck(r));

		r = report();
		// With two starts and one end, each start is paired with a. The join lies behind a, so
		// that pairing fails under the Insert Node check.
		action.update(t, parts(t, join, split), parts(t, a), null, r);
		assertFalse(action.isEnabled(), "the join lies behind a, though the split does not");
		assertEquals("Insert Node", lastCheck(r));
		action.update(t, parts(t, split), parts(t, a, join), null, report());
		assertFalse(action.isEnabled(), "a node between split and join would be no branch of the block");

		r = report();
		// An empty end list is refused under Insert Node, not under the general
		// ChangeOperationAction check.
		action.update(t, parts(t, a), parts(t), null, r);
		assertFalse(action.isEnabled(), "no end");
		assertEquals("Insert Node", lastCheck(r));
	}
}
