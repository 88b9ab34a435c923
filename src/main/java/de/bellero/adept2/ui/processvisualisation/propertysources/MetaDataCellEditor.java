package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This class provides a cell editor for the meta data of a node.
 * 
 * 
 */
public class MetaDataCellEditor extends DialogCellEditor
{

	/**
	 * Always set; in the instance case it is derived from the instance rather than passed in.
	 */
	private Template template;
	/**
	 * Stays null when the template constructor is used, and openDialogBox uses this to pick the
	 * dialogue variant.
	 */
	private Instance instance;

	/**
	 * Creates a meta data cell editor.
	 * 
	 * @param parent
	 *            the parent
	 * @param template
	 *            the parents template
	 */
	public MetaDataCellEditor(Composite parent, Template template)
	{
		super(parent);
		this.template = template;
	}

	/**
	 * Creates a meta data cell editor.
	 * 
	 * @param parent
	 *            the parent
	 * @param instance
	 *            the parents instance
	 */
	public MetaDataCellEditor(Composite parent, Instance instance)
	{
		super(parent);
		this.instance = instance;
		// Throws NullPointerException for a null instance, since getTemplate is called on it.
		this.template = instance.getTemplate();
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow)
	{
		MetaDataDialogue cDialog = null;
		// An instance takes priority, so an instance-bound editor never opens the template-only
		// dialogue.
		if (instance != null)
			cDialog = new MetaDataDialogue(cellEditorWindow.getShell(),
					instance);
		else
			cDialog = new MetaDataDialogue(cellEditorWindow.getShell(),
					template);
		// The cell value must be a Node, or the cast throws ClassCastException.
		Node value = (Node) getValue();
		cDialog.setValue(value);
		cDialog.open();

		// The returned anonymous Node exposes only getExecutableBusinessProcess; its other getters
		// return null, 0 or false, and its setters do nothing.
		return new Node()
		{

			final ExecutableBusinessProcess				ebp;
			// A fixed serialVersionUID for the Serializable contract that the anonymous Node
			// inherits.
			private static final long					serialVersionUID	= 0L;

			{
				// Evaluated when the anonymous Node is built, after cDialog.open() has returned,
				// so it captures the process held by the editor's value at that moment.
				ebp = (((Node) MetaDataCellEditor.this.getValue()).getExecutableBusinessProcess());
			}

			public int getConnector(String parameterName, ActivityConstants.AccessType accessType)
			{
				return 0;
			}

			public Map<String, Integer> getConnectorMapping(ActivityConstants.AccessType accessType)
			{
				return null;
			}

			public String getDescription()
			{
				return null;
			}

			public ExecutableBusinessProcess getExecutableBusinessProcess()
			{
				return ebp;
			}

			public int getID()
			{
				return 0;
			}

			public String getName()
			{
				return null;
			}

			public UUID getIconID()
			{
				return null;
			}

			public String getGroupName()
			{
				return null;
			}

			public String getGroupExecutionContext()
			{
				return null;
			}

			public String getParameterName(int connectorID)
			{
				return null;
			}

			@Override
			public String getStaffAssignmentRule()
			{
				return null;
			}

			public String getUserAttributeValue(String attributeName)
			{
				return null;
			}

			public Map<String, String> getUserAttributes()
			{
				return null;
			}

			public void removeUserAttributeValue(String attributeName)
			{
			}

			public void setUserAttributeValue(String attributeName,
					String attributeValue)
			{

			}

			@Override
			public ProcessModelParameter getSystemParameter(String name,
					ActivityConstants.AccessType accessType)
			{
				return null;
			}

			@Override
			public Set<ProcessModelParameter> getSystemParameters(
					ActivityConstants.AccessType accessType)
			{
				return null;
			}

			@Override
			public PluginData getPluginData(String name)
			{
				return null;
			}

			@Override
			public Map<String, PluginData> getPluginDatas()
			{
				return null;
			}

            public Map<String, Set<String>> getSupportedPlugins()
            {
                return null;
            }

            @Override
            public boolean isAutoStartEnabled()
            {
                return false;
            }

		};
	}

	@Override
	protected void updateContents(Object value)
	{
		String text = "";
		// The value's process must be an Activity; for example, a configuration with 3 entries is
		// displayed as "[3]".
		if (value != null)
			text = "[" + ((Activity) ((Node) value)
					.getExecutableBusinessProcess()).getConfiguration()
					.getAllEntries().size() + "]";
		else
			text = "EMPTY";
		super.updateContents(text);
	}

}
