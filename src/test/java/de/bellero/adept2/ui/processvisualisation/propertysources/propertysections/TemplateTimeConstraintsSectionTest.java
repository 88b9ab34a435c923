package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Hiding the tab of a template that is not changeable does not try to write to it. Needs a display (xvfb-run).
 */
class TemplateTimeConstraintsSectionTest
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
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return (T) Proxy.newProxyInstance(TemplateTimeConstraintsSectionTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/**
	 * Puts the plug-in in place as started, with a modelling service that has no update manager.
	 * 
	 * @return the plug-in it replaces, to be put back with {@link #replaceThePlugin(Object)}
	 */
	static Object startThePlugin() throws Exception
	{
		ModellingClientService service = proxy(ModellingClientService.class, (p, m, a) -> null);
		BundleContext context = proxy(BundleContext.class, (p, m, a) -> m.getName().equals("getService") ? service : null);
		Activator activator = new Activator();
		Field bundle = Plugin.class.getDeclaredField("bundle");
		bundle.setAccessible(true);
		bundle.set(activator, proxy(Bundle.class, (p, m, a) -> m.getName().equals("getBundleContext") ? context : null));
		return replaceThePlugin(activator);
	}

	static Object replaceThePlugin(Object activator) throws Exception
	{
		Field plugin = Activator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		Object old = plugin.get(null);
		plugin.set(null, activator);
		return old;
	}

	@Test
	void hidingTheTabOfATemplateThatIsNotChangeableWritesNothing() throws Exception
	{
		Object old = startThePlugin();

		Shell shell = new Shell(Display.getDefault());
		TabbedPropertySheetWidgetFactory toolkit = new TabbedPropertySheetWidgetFactory();
		try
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
		finally
		{
			toolkit.dispose();
			shell.dispose();
			replaceThePlugin(old);
		}
	}
}
