package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The time constraint tabs write back to a changeable template or instance, and to nothing else. Needs a display
 * (xvfb-run).
 */
class TimeConstraintsSectionsTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return (T) Proxy.newProxyInstance(TimeConstraintsSectionsTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** the plug-in that was in place before each test */
	private Object old;

	private Shell shell;

	private TabbedPropertySheetWidgetFactory toolkit;

	/** Puts the plug-in in place as started, with a modelling service that has no update manager. */
	@BeforeEach
	void startThePlugin() throws Exception
	{
		ModellingClientService service = proxy(ModellingClientService.class, (p, m, a) -> null);
		BundleContext context = proxy(BundleContext.class, (p, m, a) -> m.getName().equals("getService") ? service : null);
		Activator activator = new Activator();
		Field bundle = Plugin.class.getDeclaredField("bundle");
		bundle.setAccessible(true);
		bundle.set(activator, proxy(Bundle.class, (p, m, a) -> m.getName().equals("getBundleContext") ? context : null));
		Field plugin = Activator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		old = plugin.get(null);
		plugin.set(null, activator);

		shell = new Shell(Display.getDefault());
		toolkit = new TabbedPropertySheetWidgetFactory();
	}

	@AfterEach
	void stopThePlugin() throws Exception
	{
		toolkit.dispose();
		shell.dispose();
		Field plugin = Activator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, old);
	}

	@Test
	void hidingTheTabOfATemplateThatIsNotChangeableWritesNothing() throws Exception
	{
		TemplateTimeConstraintsSection section = new TemplateTimeConstraintsSection()
		{
			@Override
			public TabbedPropertySheetWidgetFactory getWidgetFactory()
			{
				return toolkit;
			}
		};
		section.createControls(shell, null);
		// as setInput leaves it for a template without instance that is no ChangeableTemplate
		section.template = proxy(Template.class, (p, m, a) -> null);
		section.templateEditPart = new TemplateEditPart();
		section.templateEditPart.setModel(section.template);
		// an edit pending in the validity period subsection
		Field sections = TemplateTimeConstraintsSection.class.getDeclaredField("sections");
		sections.setAccessible(true);
		Field modified = ElementPropertySubSection.class.getDeclaredField("modified");
		modified.setAccessible(true);
		modified.set(((AbstractTemplatePropertySection[]) sections.get(section))[2], true);

		section.aboutToBeHidden();
	}

	@Test
	void editsOfANodeOfAChangeableInstanceAreStoredThroughTheInstance() throws Exception
	{
		NodeTimeConstraintsSection section = new NodeTimeConstraintsSection()
		{
			@Override
			public TabbedPropertySheetWidgetFactory getWidgetFactory()
			{
				return toolkit;
			}
		};
		section.createControls(shell, null);
		// as setInput leaves it for a node of a changeable instance, whose form stays enabled
		List<Object[]> updates = new ArrayList<>();
		section.template = proxy(ChangeableTemplate.class, (p, m, a) -> null);
		section.instance = proxy(ChangeableInstance.class, (p, m, a) -> {
			if (m.getName().equals("updatePluginDataContainer"))
			{
				updates.add(a);
			}
			return m.getName().equals("getNodeState") ? NodeState.NS_NOT_ACTIVATED : null;
		});
		Node node = proxy(Node.class, (p, m, a) -> m.getName().equals("getID") ? 3 : null);
		section.nodePart = new DefaultNodeEditPart();
		section.nodePart.setModel(node);
		// an edit pending in the validity period subsection
		Field sections = NodeTimeConstraintsSection.class.getDeclaredField("sections");
		sections.setAccessible(true);
		Field modified = ElementPropertySubSection.class.getDeclaredField("modified");
		modified.setAccessible(true);
		modified.set(((AbstractNodePropertySection[]) sections.get(section))[3], true);

		section.commitChanges();

		assertEquals(1, updates.size(), "updates through the instance");
		assertSame(node, updates.get(0)[0]);
	}
}
