/*
 * Puts a form on the system clipboard and feeds PasteWebFormAction the selection of an edge, a
 * data element and a sub-process node, each backed by a dynamic proxy. The action is tied by
 * reflection to an editor created without a constructor, whose site hands out the test's shell.
 * The process editing Activator is registered in AbstractActivator's instance map with a modelling
 * service whose methods return null. The activator entry is removed and the display disposed after
 * all tests.
 */
package de.bellero.adept2.ui.processediting.actions.activities;

import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.actions.AbstractEditAction;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With a form on the clipboard, "Paste web form" stays off for an edge, a data element and a sub-process node, none
 * of which holds a form. Needs a display (xvfb-run).
 */
class PasteWebFormActionTest
{
	static final String FORM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Form version=\"1\"/>";

	/** An editor of a template that holds every node asked for, on a site of the test's shell. */
	static class SiteEditor extends Editor
	{
		IEditorSite site;

		@Override
		public IEditorSite getEditorSite()
		{
			return site;
		}

		@Override
		public Template getTemplate()
		{
			// Each call builds a new proxy; methods other than getNode return null.
			return proxy(Template.class, (p, m, a) -> m.getName().equals("getNode") ? proxy(Node.class, null) : null);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler)
	{
		// Without a handler, methods returning int give 0 and all others null, since a proxy that
		// returns null for an int return type throws.
		return (T) Proxy.newProxyInstance(PasteWebFormActionTest.class.getClassLoader(), new Class<?>[] { type },
				handler != null ? handler : (p, m, a) -> m.getReturnType() == int.class ? 0 : null);
	}

	@BeforeAll
	static void registerActivator() throws Exception
	{
		// Only getPluginID is overridden, returning the process editing plug-in's ID.
		Activator editing = new Activator()
		{
			@Override
			public String getPluginID()
			{
				return "de.bellero.adept2.ui.processediting";
			}
		};
		// The modelling client service field is private to AbstractActivator, so it is set by
		// reflection to a proxy whose every method returns null.
		Field mcs = AbstractActivator.class.getDeclaredField("mcs");
		mcs.setAccessible(true);
		mcs.set(editing, proxy(ModellingClientService.class, (p, m, a) -> null));
		// Registered in the static instances map under Activator.class; cleanUp removes it again
		// so the entry does not outlast these tests.
		activators().put(Activator.class, editing);
	}

	@AfterAll
	static void cleanUp() throws Exception
	{
		activators().remove(Activator.class);
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	static Map<Object, Object> activators() throws Exception
	{
		Field instances = AbstractActivator.class.getDeclaredField("instances");
		instances.setAccessible(true);
		// instances is a static field, so get is called with null.
		return (Map<Object, Object>) instances.get(null);
	}

	@Test
	void aFormOnTheClipboardLeavesTheActionOffForElementsWithoutAForm() throws Exception
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			Clipboard clipboard = new Clipboard(shell.getDisplay());
			// The form is placed on the clipboard as plain text before any selection reaches the
			// action.
			clipboard.setContents(new Object[] { FORM }, new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();

			Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Object unsafe = unsafeField.get(null);
			// allocateInstance creates a SiteEditor without running any constructor, so Editor's
			// own setup is skipped and only the fields set below are filled.
			SiteEditor editor = (SiteEditor) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, SiteEditor.class);
			// Only getShell is answered, with the test's shell; every other site method returns
			// null.
			editor.site = proxy(IEditorSite.class, (p, m, a) -> m.getName().equals("getShell") ? shell : null);
			PasteWebFormAction paste = new PasteWebFormAction();
			// editor is declared in AbstractEditAction, so the field is looked up there and set on
			// the action.
			Field editorField = AbstractEditAction.class.getDeclaredField("editor");
			editorField.setAccessible(true);
			editorField.set(paste, editor);

			EdgeEditPart edge = new EdgeEditPart();
			edge.setModel(proxy(Edge.class, null));
			DataElementEditPart dataElement = new DataElementEditPart();
			dataElement.setModel(proxy(DataElement.class, null));
			DefaultNodeEditPart subProcess = new DefaultNodeEditPart();
			// getExecutableBusinessProcess returns a process proxy, which makes this node a
			// sub-process node, and getID gives 3.
			subProcess.setModel(proxy(Node.class,
					(p, m, a) -> m.getName().equals("getExecutableBusinessProcess") ? proxy(LightWeightProcess.class, null) : m.getName().equals("getID") ? 3 : null));

			for (Object selected : new Object[] { edge, dataElement, subProcess })
			{
				// A new JFace Action starts enabled, so each check shows that selectionChanged
				// itself turned it off.
				IAction action = new Action()
				{
				};
				paste.selectionChanged(action, new StructuredSelection(selected));
				// The element's class name is the failure message, telling which of the three left
				// the action on.
				assertFalse(action.isEnabled(), selected.getClass().getSimpleName());
			}
		}
		finally
		{
			shell.dispose();
		}
	}
}
