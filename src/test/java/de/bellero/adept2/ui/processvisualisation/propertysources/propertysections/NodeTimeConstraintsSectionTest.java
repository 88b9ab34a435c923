package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import static de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.TemplateTimeConstraintsSectionTest.proxy;
import static de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.TemplateTimeConstraintsSectionTest.replaceThePlugin;
import static de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.TemplateTimeConstraintsSectionTest.startThePlugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Edits of a node's time constraints shown for a changeable instance are stored through the instance. Needs a display
 * (xvfb-run).
 */
class NodeTimeConstraintsSectionTest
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

	@Test
	void editsOfANodeOfAChangeableInstanceAreStoredThroughTheInstance() throws Exception
	{
		Object old = startThePlugin();

		Shell shell = new Shell(Display.getDefault());
		TabbedPropertySheetWidgetFactory toolkit = new TabbedPropertySheetWidgetFactory();
		try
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
		finally
		{
			toolkit.dispose();
			shell.dispose();
			replaceThePlugin(old);
		}
	}
}
