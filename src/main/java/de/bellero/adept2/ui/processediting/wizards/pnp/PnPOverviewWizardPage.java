/*
 * Builds a wizard page that shows the chosen activity template, subprocess template or plain node,
 * and lets the user adjust the new node's name, description, staff assignment rule and auto-start
 * flag. createControl first picks a NodeKind from the runtime type of the EBP data and fills the
 * source fields (nodeName, nodeDescription, developerDescription, nodeSAR), which the arrow
 * buttons copy into the text fields. Edits flow back into the shared NodePnPWizardData: the name
 * on every modification, the description on focus loss, the rule through saveSAR on every
 * modification, and the checkbox on selection. The Edit dialogs get a dependency provider from the
 * process template, or a volatile one from the selected edge when the node is not yet in the
 * template.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.NodeDependencyProvider;
import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.core.changeoperations.VolatileNodeDependencyProvider;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Images;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.LWPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.NodePnPWizardData;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.SystemDataConsumerDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.ui.util.SimpleWrapToolTip;
import de.bellero.adept2.util.DataSourceException;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PnPOverviewWizardPage extends WizardPage
{
	/**
	 * Shared by every label made by createBoldLabel: it is built lazily from the first label's
	 * font and reused afterwards, so all bold labels take the style of that first font.
	 */
	private static Font boldFont;
	public static final String PAGE_NAME = "general"; //$NON-NLS-1$

	/**
	 * Source values taken from the template or node in createControl; the copy buttons write them
	 * into the editable fields, while the editable fields start from nodeData.
	 */
	String nodeName;
	String nodeDescription;
	String developerDescription;
	String nodeSAR;

	private EBPPnPWizardData ebpData;
	/**
	 * Set once in createControl; NULL means a plain node without a template, which hides all three
	 * copy buttons.
	 */
	NodeKind nodeKind;
	Template subTemplate; // template of the subprocess node
	NodePnPWizardData nodeData;

	/**
	 * Created in createControl; the listeners and saveSAR read and write these widgets.
	 */
	Text newNodeName, newNodeDescription, newNodeSAR;
	Button newNodeAutoStart;

	/**
	 * NULL marks a plain node, ACTIVITY an activity template, LWP a subprocess template.
	 */
	public enum NodeKind
	{
		NULL, ACTIVITY, LWP
	}

	/**
	 * Only stores the two data objects and sets the texts; the fields above stay unset until
	 * createControl runs.
	 */
	public PnPOverviewWizardPage(NodePnPWizardData nodeData, EBPPnPWizardData ebpData)
	{
		super(PAGE_NAME);
		this.nodeData = nodeData;
		this.ebpData = ebpData;
		String title = "General Properties";
		String description = "This step helps you to reconfirm your choice of activity and allows you to adjust the most important node properties.";
		setTitle(title);
		setDescription(description);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NULL);

		// Four columns per row: label, copy button, text field, Edit button; the info rows above
		// instead span two columns each for label and value.
		GridLayout containerLayout = new GridLayout(4, false);
		containerLayout.marginRight = 20;
		containerLayout.marginLeft = 20;

		container.setLayout(containerLayout);

		Control titleLabel;
		String displayedNodeName;

		// This branch needs a template, so ActivityPnPWizardData without one falls through to the
		// plain-node branch below.
		if ( (ebpData instanceof ActivityPnPWizardData)
				&& (ebpData.getActivityTemplate() != null))
		{
			nodeName = ebpData.getActivityTemplate().getActivityName();
			nodeKind = NodeKind.ACTIVITY;

			titleLabel = createBoldLabel(container, "Activity Template");

			// If the original EBP for the PnP wizard is available: extract original name of activity to show together
			// with nodeName
			if (ebpData.getOriginalEBP() != null)
			{
				// The cast assumes the original EBP of activity data is an Activity; the shown
				// name comes from that original node, while nodeName (used by the copy button)
				// comes from the template.
				displayedNodeName = ((Activity) ebpData.getOriginalEBP()).getActivityName();
			}
			else
			{
				displayedNodeName = ebpData.getActivityTemplate().getActivityName();
			}

			// Add additional info text to activity template name if it is in development
			String devSuffix = "(in development)";
			// displayedNodeName is already fixed, so the suffix only reaches the copied name; the
			// endsWith check keeps it from being added twice, e.g. "Check" becomes "Check (in
			// development)" and stays so.
			if (ebpData.getActivityTemplate().getState() == State.IN_DEVELOPMENT)
			{
				if (!nodeName.endsWith(devSuffix))
				{
					nodeName += " " + devSuffix;
				}
			}

			nodeDescription = ebpData.getActivityTemplate().getDescription();
			developerDescription = ebpData.getActivityTemplate().getDeveloperDescription();
			nodeSAR = ebpData.getActivityTemplate().getStaffAssignmentRule();
		}
		else if (ebpData instanceof LWPPnPWizardData)
		{
			// Subprocess nodes get a fixed rule as their copy source; developerDescription is only
			// assigned in the activity branch, so its row is shown only there.
			nodeKind = NodeKind.LWP;
			nodeSAR = "Role(name='Automatic Client')"; //$NON-NLS-1$
			LWPPnPWizardData lwpData = (LWPPnPWizardData) ebpData;

			subTemplate = lwpData.getTemplate();

			// The title depends only on the class of the original EBP; any other or a null
			// original gives the generic title.
			if (lwpData.getOriginalEBP() instanceof EmbeddedProcess)
			{
				titleLabel = createBoldLabel(container, "Subprocess: Embedded Template");
			}
			else if (lwpData.getOriginalEBP() instanceof ReferencedProcess)
			{
				titleLabel = createBoldLabel(container, "Subprocess: Referenced Template");
			}
			else
			{
				titleLabel = createBoldLabel(container, "Subprocess Template");
			}

			// A missing template yields empty strings, so the later length checks on
			// nodeDescription still work and the copy buttons insert empty text.
			if (subTemplate != null)
			{
				nodeName = subTemplate.getName();
				nodeDescription = subTemplate.getDescription();
			}
			else
			{
				nodeName = "";
				nodeDescription = "";
			}
			displayedNodeName = nodeName;
		}
		else
		{
			// A node without a name is shown by its ID, e.g. ID 7 gives "#7"; nodeSAR stays null,
			// which would leave no rule to copy.
			nodeName = nodeData.getNode().getName();

			if (nodeName.equals("")) //$NON-NLS-1$
				nodeName = "#" + Integer.toString(nodeData.getNode().getID());

			titleLabel = createBoldLabel(container, "Node");

			displayedNodeName = nodeName;

			nodeDescription = nodeData.getNode().getDescription();
			nodeSAR = null;
			nodeKind = NodeKind.NULL;
		}

		GridData gridData;
		// The title spans all four columns and the negative indent shifts it left into the
		// container margin.
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 4;
		gridData.horizontalIndent = -10;
		gridData.verticalIndent = 10;
		titleLabel.setLayoutData(gridData);

		if (nodeKind == NodeKind.ACTIVITY && ebpData != null)
		{
			// Display label if the correct activity template could not be found in the activity repository
			UUID atID = null;
			// atID stays null when no original EBP is known, and then no replacement warning can
			// appear.
			if (ebpData.getOriginalEBP() != null)
			{
				atID = ((Activity) ebpData.getOriginalEBP()).getID();
			}
			if (ebpData.getActivityTemplate() == null)
			{
				Label templateNotFoundLabel = new Label(container, SWT.WRAP);
				templateNotFoundLabel.setLayoutData(GridDataFactory.fillDefaults().span(4, 1).hint(400, -1).create());
				templateNotFoundLabel.setBackground(container.getBackground());
				templateNotFoundLabel.setForeground(templateNotFoundLabel.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
				String msg = "The activity template with ID %s could not be found in the activity repository, nor an appropriate replacement. See Logger view for possible details.";
				msg = String.format(msg, atID);

				templateNotFoundLabel.setText(msg);
			}
			else if (atID != null && !ebpData.getActivityTemplate().getID().equals(atID))
			{
				Label templateNotFoundLabel = new Label(container, SWT.WRAP);
				templateNotFoundLabel.setLayoutData(GridDataFactory.fillDefaults().span(4, 1).hint(400, -1).create());
				templateNotFoundLabel.setBackground(container.getBackground());
				templateNotFoundLabel.setForeground(templateNotFoundLabel.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
				String msg = "The activity template with ID %s could not be found in the activity repository. An appropriate replacement is temporarily being used. See Logger view for possible details.";
				msg = String.format(msg, atID);

				templateNotFoundLabel.setText(msg);
			}
		}

		// Check if start or end node (this info is needed for several creations of GUI elements,
		// thus it has to be created before!)
		boolean isStartOrEndNode;
		isStartOrEndNode = false;
		// Integer.MIN_VALUE marks a node not yet in the template; such a node is never looked up
		// and so never counts as start or end node.
		int nodeID = nodeData.getNode().getID();
		if (nodeID != Integer.MIN_VALUE)
		{
			ProcessConstants.NodeType nodeType = nodeData.getProcessTemplate().getNodeType(nodeID);
			if (nodeType == ProcessConstants.NodeType.NT_STARTFLOW || nodeType == ProcessConstants.NodeType.NT_ENDFLOW)
			{
				isStartOrEndNode = true;
			}
		}

		// The ID row exists only for template-backed nodes; a subprocess without a template gets
		// an empty value label.
		if (nodeKind == NodeKind.ACTIVITY || nodeKind == NodeKind.LWP)
		{
			Label idLabel = new Label(container, SWT.NULL);
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			gridData.horizontalSpan = 2;
			idLabel.setLayoutData(gridData);

			idLabel.setText("ID:");

			Label idText = new Label(container, SWT.NULL);
			gridData = new GridData(400, SWT.DEFAULT);
			gridData.horizontalSpan = 2;
			idText.setLayoutData(gridData);

			if (nodeKind == NodeKind.ACTIVITY)
			{
				if (ebpData.getActivityTemplate() != null)
					idText.setText(ebpData.getActivityTemplate().getID().toString());
				else
					idText.setText(((Activity) ebpData.getOriginalEBP()).getID().toString());
			}
			else
			{
				if (subTemplate != null)
				{
					idText.setText(subTemplate.getID().toString());
				}
			}
		}

		Label activityNameLabel1 = new Label(container, SWT.NULL);

		activityNameLabel1.setText("Name:");

		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		activityNameLabel1.setLayoutData(gridData);

		Label activityNameLabel2 = new Label(container, SWT.NULL);
		activityNameLabel2.setText(displayedNodeName);
		gridData = new GridData(400, SWT.DEFAULT);
		gridData.horizontalSpan = 2;
		activityNameLabel2.setLayoutData(gridData);

		// subTemplate is only assigned in the subprocess branch, so these rows appear only for a
		// subprocess with a template.
		if (nodeKind != NodeKind.ACTIVITY && subTemplate != null)
		{
			Label processTypeLabel = new Label(container, SWT.NULL);
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			gridData.horizontalSpan = 2;
			processTypeLabel.setLayoutData(gridData);
			processTypeLabel.setText("Process Type:");
			Label processTypeText = new Label(container, SWT.NULL);
			gridData = new GridData(400, SWT.DEFAULT);
			gridData.horizontalSpan = 2;
			processTypeText.setLayoutData(gridData);
			processTypeText.setText(subTemplate.getProcessType());

			Label versionLabel = new Label(container, SWT.NULL);
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			gridData.horizontalSpan = 2;
			versionLabel.setLayoutData(gridData);
			versionLabel.setText("Version:");
			Label versionText = new Label(container, SWT.NULL);
			gridData = new GridData(400, SWT.DEFAULT);
			gridData.horizontalSpan = 2;
			versionText.setLayoutData(gridData);
			versionText.setText(subTemplate.getVersion().toString());
		}

		Label activityDescriptionLabel1 = new Label(container, SWT.NULL);

		activityDescriptionLabel1.setText("Description:");
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.horizontalSpan = 2;
		activityDescriptionLabel1.setLayoutData(gridData);

		Label activityDescriptionLabel2 = new Label(container, SWT.WRAP);
		// The label shows a shortened text and the tooltip the full one, added only for non-empty
		// descriptions.
		activityDescriptionLabel2.setText(shortenLabel(nodeDescription));
		if (nodeDescription.length() > 0)
		{
			SimpleWrapToolTip.enableFor(activityDescriptionLabel2, nodeDescription);
		}
		gridData = new GridData(400, SWT.DEFAULT);
		gridData.horizontalSpan = 2;
		activityDescriptionLabel2.setLayoutData(gridData);

		// Null only when no developer description was assigned, so the row is left out for
		// subprocesses and plain nodes.
		if (developerDescription != null)
		{
			Label developerDescriptionLabel1 = new Label(container, SWT.NULL);

			developerDescriptionLabel1.setText("Developer Description:");
			gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
			gridData.horizontalSpan = 2;
			developerDescriptionLabel1.setLayoutData(gridData);

			Label developerDescriptionLabel2 = new Label(container, SWT.NULL);
			developerDescriptionLabel2.setText(shortenLabel(developerDescription));
			if (developerDescription.length() > 0)
			{
				SimpleWrapToolTip.enableFor(developerDescriptionLabel2, developerDescription);
			}
			gridData = new GridData(400, SWT.DEFAULT);
			gridData.horizontalSpan = 2;
			developerDescriptionLabel2.setLayoutData(gridData);
		}

		Control nodeTitleLabel = createBoldLabel(container, "Adjust the Node Properties");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 4;
		gridData.horizontalIndent = -10;
		gridData.verticalIndent = 10;
		nodeTitleLabel.setLayoutData(gridData);

		Label nodeNameLabel = new Label(container, SWT.NULL);
		nodeNameLabel.setText("Node Name:");

		// For plain nodes the button is hidden but still takes its grid cell, so the text fields
		// stay in the third column.
		Button copyActivityName = new Button(container, SWT.NONE);
		if (!nodeKind.equals(NodeKind.NULL))
		{
			copyActivityName.setImage(Activator.getDefault().getImage(Images.class, "/images/arrow.png")); //$NON-NLS-1$
			copyActivityName.setToolTipText("Click to use the name of the activity.");
			copyActivityName.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Copies nodeName, which for an activity in development includes the suffix;
					// setText also fires the modify listener below and so updates nodeData.
					newNodeName.setText(nodeName);
					newNodeName.setFocus();
				}
			});
		}
		else
		{
			copyActivityName.setVisible(false);
		}

		newNodeName = new Text(container, SWT.SINGLE | SWT.BORDER);
		// Starts from the name already held in nodeData, not from the template.
		newNodeName.setText(nodeData.getName());
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		newNodeName.setLayoutData(gridData);
		// Focus is set after the page is shown; the dispose check covers the page being closed
		// before the runnable runs.
		newNodeName.getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if (!newNodeName.isDisposed())
					newNodeName.setFocus();
			}
		});

		Button editNodeName = new Button(container, SWT.NONE);
		editNodeName.setText("Edit...");
		gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
		editNodeName.setLayoutData(gridData);
		// Writes on every modification, including text set by the copy and Edit buttons, so
		// nodeData always holds the field's current name.
		newNodeName.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				nodeData.setName(newNodeName.getText());
			}
		});

		editNodeName.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				SystemDataConsumerDialogue dlg = new SystemDataConsumerDialogue(getShell(),
						"Node Name");
				// A node not yet in the template has no ID to resolve dependencies from, so they
				// are computed from the destination node of the selected edge.
				if (nodeData.getNode().getID() == Integer.MIN_VALUE) // The backing node is not contained in the
																						// template yet.
				{
					// Then the attached edge is needed to compute the dependencies
					if (!nodeData.getSelection().isEmpty()
							&& (nodeData.getSelection().getFirstElement() instanceof EdgeEditPart))
					{
						int destNodeID =
								(( (EdgeEditPart) nodeData.getSelection().getFirstElement() ).getDestNodeID());

						// On OK the field text and the bindings are both replaced by the dialog's
						// results; on cancel nothing changes.
						if (dlg.open(newNodeName.getText(), false, new VolatileNodeDependencyProvider(nodeData
								.getProcessTemplate(), destNodeID), null))
						{
							newNodeName.setText(dlg.getConsumerString());
							nodeData.setBindings(dlg.getParameterBindings());
							newNodeName.setFocus();
						}
					}
					else
					{
						// Reached when a new node has no edge selected; the exception escapes from
						// the selection listener.
						throw new RuntimeException(
								"Inconsistent data: The node is not already contained in the template and the selection does not contain an edge."); //$NON-NLS-1$
					}
				}
				else
				{
					NodeDependencyProvider dependencyProvider =
							new NodeDependencyProvider(nodeData.getProcessTemplate(), nodeData.getNode().getID());
					// Earlier bindings are injected so the dialog sees parameters chosen before;
					// entries with a null dependency are skipped.
					if (nodeData.getBindings() != null)
					{
						for (Map.Entry<String, Dependency> binding: nodeData.getBindings().entrySet())
						{
							if (binding.getValue() != null)
								dependencyProvider.injectDependency(binding.getKey(), binding.getValue());
						}
					}

					if (dlg.open(newNodeName.getText(), false, dependencyProvider, null))
					{
						newNodeName.setText(dlg.getConsumerString());
						nodeData.setBindings(dlg.getParameterBindings());
						newNodeName.setFocus();
					}
				}
			}
		});
		// Start and end nodes keep their name: the field is read-only and its Edit button
		// disabled.
		if (isStartOrEndNode)
		{
			newNodeName.setEditable(false);
			editNodeName.setEnabled(false);
		}

		Label nodeDesc = new Label(container, SWT.NULL);
		nodeDesc.setText("Node Description:");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
		nodeDesc.setLayoutData(gridData);

		Button copyActivityDescription = new Button(container, SWT.NONE);
		if (!nodeKind.equals(NodeKind.NULL))
		{
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
			copyActivityDescription.setLayoutData(gridData);
			copyActivityDescription.setImage(Activator.getDefault().getImage(Images.class, "/images/arrow.png")); //$NON-NLS-1$
			copyActivityDescription.setToolTipText("Click to use the description of the activity.");
			copyActivityDescription.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					newNodeDescription.setText(nodeDescription);
					newNodeDescription.setFocus();
				}
			});
		}
		else
		{
			copyActivityDescription.setVisible(false);
		}

		newNodeDescription = new Text(container, SWT.MULTI | SWT.BORDER | SWT.WRAP);

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 200;
		newNodeDescription.setLayoutData(gridData);
		// Starts from the node's own description, whereas the name field starts from nodeData.
		newNodeDescription.setText(nodeData.getNode().getDescription());

		Button editNodeDescription = new Button(container, SWT.NONE);
		editNodeDescription.setText("Edit...");
		gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
		editNodeDescription.setLayoutData(gridData);
		// Unlike the name, the description is written only on focus loss, so nodeData keeps the
		// old value while the field is being typed in.
		newNodeDescription.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
			}

			public void focusLost(FocusEvent e)
			{
				nodeData.setDescription(newNodeDescription.getText());
			}
		});

		editNodeDescription.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				SystemDataConsumerDialogue dlg = new SystemDataConsumerDialogue(getShell(),
						"Node Description");
				if (nodeData.getNode().getID() == Integer.MIN_VALUE) // The backing node is not contained in the
																						// template yet.
				{
					// Then the attached edge is needed to compute the dependencies
					if (!nodeData.getSelection().isEmpty()
							&& (nodeData.getSelection().getFirstElement() instanceof EdgeEditPart))
					{
						int destNodeID =
								(( (EdgeEditPart) nodeData.getSelection().getFirstElement() ).getDestNodeID());

						// Same flow as the name dialog, but the dialog is opened with true as its
						// second argument.
						if (dlg.open(newNodeDescription.getText(), true, new VolatileNodeDependencyProvider(
								nodeData.getProcessTemplate(), destNodeID), null))
						{
							newNodeDescription.setText(dlg.getConsumerString());
							nodeData.setBindings(dlg.getParameterBindings());
							newNodeDescription.setFocus();
						}
					}
					else
					{
						throw new RuntimeException(
								"Inconsistent data: The node is not already contained in the template and the selection does not contain an edge."); //$NON-NLS-1$
					}
				}
				else
				{
					NodeDependencyProvider dependencyProvider =
							new NodeDependencyProvider(nodeData.getProcessTemplate(), nodeData.getNode().getID());
					if (nodeData.getBindings() != null)
					{
						for (Map.Entry<String, Dependency> binding: nodeData.getBindings().entrySet())
						{
							if (binding.getValue() != null)
								dependencyProvider.injectDependency(binding.getKey(), binding.getValue());
						}
					}

					if (dlg.open(newNodeDescription.getText(), true, dependencyProvider, null))
					{
						newNodeDescription.setText(dlg.getConsumerString());
						nodeData.setBindings(dlg.getParameterBindings());
						newNodeDescription.setFocus();
					}
				}
			}
		});
		// Same lock as for the name: start and end nodes cannot change their description.
		if (isStartOrEndNode)
		{
			newNodeDescription.setEditable(false);
			editNodeDescription.setEnabled(false);
		}

		Label nodeSARLabel = new Label(container, SWT.NULL);
		nodeSARLabel.setText("Staff Assignment Rule:");
		gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		nodeSARLabel.setLayoutData(gridData);

		Button copySAR = new Button(container, SWT.NONE);
		if (!nodeKind.equals(NodeKind.NULL))
		{
			copySAR.setImage(Activator.getDefault().getImage(Images.class, "/images/arrow.png")); //$NON-NLS-1$
			copySAR.setToolTipText("Click to use the Staff Assignment Rule of the activity.");
			gridData = new GridData();
			gridData.verticalAlignment = SWT.TOP;
			copySAR.setLayoutData(gridData);
			// With no rule to copy, e.g. an activity template without one, the button is shown but
			// disabled.
			if (nodeSAR == null)
			{
				copySAR.setEnabled(false);
			}
			copySAR.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					newNodeSAR.setText(nodeSAR);
					newNodeSAR.setFocus();
				}
			});
		}
		else
		{
			copySAR.setVisible(false);
		}

		newNodeSAR = new Text(container, SWT.MULTI | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		newNodeSAR.setLayoutData(gridData);
		// The text is set before the listener below is attached, so saveSAR, which touches
		// newNodeAutoStart, does not run before that checkbox exists and the initial rule is not
		// checked here.
		newNodeSAR.setText(nodeData.getStaffAssignmentRule());

		Button editSAR = new Button(container, SWT.NONE);
		editSAR.setText("Edit...");
		gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
		editSAR.setLayoutData(gridData);
		// Every change runs saveSAR, which stores the rule and colours the text red when the rule
		// fails its check.
		newNodeSAR.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				// For validation of the text of the control
				if (saveSAR(newNodeSAR.getText()))
				{
					newNodeSAR.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
				}
				else
				{
					newNodeSAR.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				}
			}
		});

		editSAR.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The dialogue always comes from the first registered provider.
				StaffAssignmentRuleDialogue dlg =
						StaffAssignmentRuleDialogueRegistry.getProviders()[0].createDialogue(getShell(),
								Activator.getDefault().getActivityManagerService().getOrgModelManager());

				if (nodeData.getNode().getID() == Integer.MIN_VALUE) // The backing node is not contained in the
																						// template yet.
				{
					// Then the attached edge is needed to compute the dependencies
					if (!nodeData.getSelection().isEmpty()
							&& (nodeData.getSelection().getFirstElement() instanceof EdgeEditPart))
					{
						int destNodeID =
								(( (EdgeEditPart) nodeData.getSelection().getFirstElement() ).getDestNodeID());
						// Bindings are merged from the provider and the dialog, with the dialog
						// winning on equal keys, e.g. provider {x:d1} and dialog {x:d2, y:d3} give
						// {x:d2, y:d3}.
						VolatileNodeDependencyProvider provider = new VolatileNodeDependencyProvider(nodeData
								.getProcessTemplate(), destNodeID);
						if (dlg.open(newNodeSAR.getText(), provider))
						{
							// setText triggers saveSAR before the new bindings reach nodeData, so
							// the auto-start check below is repeated with the new bindings and may
							// re-enable the checkbox.
							newNodeSAR.setText(dlg.getStaffAssignmentRule());
							Map<String, Dependency> bindings = provider.getParameterBindings();
							bindings.putAll(dlg.getParameterBindings());
							nodeData.setBindings(bindings);
							newNodeSAR.setFocus();
							// Enabling leaves the checkbox unticked; disabling also clears its
							// selection and the flag in nodeData so both stay consistent.
							if (UpdateNode.btnAutoStartEnabled(nodeData.getProcessTemplate(), nodeData.getNode(),
									dlg.getStaffAssignmentRule(), bindings))
							{
								newNodeAutoStart.setEnabled(true);
							}
							else
							{
								newNodeAutoStart.setSelection(false);
								nodeData.setAutoStart(false);
								newNodeAutoStart.setEnabled(false);
							}
						}
					}
					else
					{
						throw new RuntimeException(
								"Inconsistent data: The node is not already contained in the template and the selection does not contain an edge."); //$NON-NLS-1$
					}
				}
				else
				{
					NodeDependencyProvider dependencyProvider =
							new NodeDependencyProvider(nodeData.getProcessTemplate(), nodeData.getNode().getID());
					if (nodeData.getBindings() != null)
					{
						for (Map.Entry<String, Dependency> binding: nodeData.getBindings().entrySet())
						{
							if (binding.getValue() != null)
								dependencyProvider.injectDependency(binding.getKey(), binding.getValue());
						}
					}

					// For a node already in the template the dialog's bindings replace the old
					// ones completely.
					if (dlg.open(newNodeSAR.getText(), dependencyProvider))
					{
						newNodeSAR.setText(dlg.getStaffAssignmentRule());
						nodeData.setBindings(dlg.getParameterBindings());
						newNodeSAR.setFocus();
						if (UpdateNode.btnAutoStartEnabled(nodeData.getProcessTemplate(), nodeData.getNode(),
								dlg.getStaffAssignmentRule(), dlg.getParameterBindings()))
						{
							newNodeAutoStart.setEnabled(true);
						}
						else
						{
							newNodeAutoStart.setSelection(false);
							nodeData.setAutoStart(false);
							newNodeAutoStart.setEnabled(false);
						}
					}
				}
			}
		});
		if (isStartOrEndNode)
		{
			newNodeSAR.setEditable(false);
			editSAR.setEnabled(false);
		}

		Label nodeAutoStartLabel = new Label(container, SWT.NULL);
		nodeAutoStartLabel.setText("Auto start enabled:");
		gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		nodeAutoStartLabel.setLayoutData(gridData);
		String autoStartTooltip = "To set this option a dependent staff assignment rule is required. \nFor the node succeeding the start node the instance initiator must be assigned, \nfor every other node the performing agent of the preceding node must be assigned!";
		nodeAutoStartLabel.setToolTipText(autoStartTooltip);

		// Fills the copy-button column so the checkbox lands in the third column.
		new Label(container, SWT.NULL); // for padding
		newNodeAutoStart = new Button(container, SWT.CHECK);
		// decide if btn has to be enabled or not (depends on right side, so it has to be executed for each change in sar
		// field)
		if (UpdateNode.btnAutoStartEnabled(nodeData.getProcessTemplate(), nodeData.getNode(), newNodeSAR.getText(),
				nodeData.getBindings()))
		{
			newNodeAutoStart.setSelection(nodeData.getNode().isAutoStartEnabled());
			newNodeAutoStart.setEnabled(true);
		}
		else
		{
			newNodeAutoStart.setSelection(false);
			newNodeAutoStart.setEnabled(false);
			nodeData.setAutoStart(false);
		}

		newNodeAutoStart.setToolTipText(autoStartTooltip);
		newNodeAutoStart.addSelectionListener(new SelectionListener()
		{

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				// Writes the checkbox state straight into nodeData on each toggle.
				if (e.getSource() instanceof Button)
				{
					Button btn = (Button) e.getSource();
					nodeData.setAutoStart(btn.getSelection());
				}
			}

		});

		// Without setControl the wizard has no control for this page.
		setControl(container);
	}

	/**
	 * Writes the rule into the node data.
	 * 
	 * @param newSAR
	 *        the rule to write
	 * @return true if the rule is valid, false otherwise; note that the rule is always written independent of it's
	 *         validity.
	 */
	protected boolean saveSAR(String newSAR)
	{
		// The rule is checked with the session of the activity manager service.
		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		SessionToken session = amService.getSessionToken();

		boolean validated = true;

		// An empty rule skips the check and counts as valid.
		if (newSAR.length() > 0)
		{
			try
			{
				OrgPolicyReport opr =
						amService.getOrgModelManager().getPolicyResolution().checkResolvability(session, newSAR, false,
								false);
				// Only an ERROR result marks the rule invalid; every other result passes.
				switch (opr.getOverallResult())
				{
					case ERROR:
						setErrorMessage("The staff assignment rule is invalid (click on \"Edit\" to see details).");
						validated = false;
						break;
					default:
						break;
				}
			}
			catch (DataSourceException e)
			{
				// A failed check counts as invalid, and the exception text is shown as the page
				// error.
				setErrorMessage("An exception occured while checking the staff assignment rule: " + e.toString());
				validated = false;
			}
		}

		// write the new rule into the node data
		nodeData.setStaffAssignmentRule(newSAR);

		// decide if btn has to be enabled or not (depends on right side, so it has to be executed for each change in sar
		// field)
		if (!UpdateNode.btnAutoStartEnabled(nodeData.getProcessTemplate(), nodeData.getNode(), nodeData
				.getStaffAssignmentRule(), nodeData.getBindings()))
		{
			// reset auto start value after btn is disabled
			newNodeAutoStart.setSelection(false);
			// Clearing the flag in nodeData as well keeps it from keeping a value the disabled
			// checkbox no longer shows.
			nodeData.setAutoStart(false);
			newNodeAutoStart.setEnabled(false);
		}

		// The error message is cleared only on success, so an invalid rule's message stays until a
		// valid rule is entered.
		if (validated)
			setErrorMessage(null);

		return validated;
	}

	/**
	 * Creates a label in the parent with the shared bold font and returns it, so callers can set
	 * its layout data.
	 */
	static public Control createBoldLabel(Composite parent, String text)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		// Every FontData entry is set to bold, so the font stays bold on platforms that return
		// several entries.
		if (boldFont == null)
		{
			FontData[] fontData = label.getFont().getFontData();
			for (FontData fd: fontData)
				fd.setStyle(SWT.BOLD);
			boldFont = new Font(label.getDisplay(), fontData);
		}
		label.setFont(boldFont);
		return label;
	}

	/**
	 * Texts of at most 75 characters and null are returned unchanged; longer ones are cut at the
	 * first newline if there is one, otherwise at 75 characters, then " ..." is appended. For
	 * example, 100 characters with a newline at index 20 give the first 20 characters plus " ...",
	 * while a first newline at index 90 gives 90 characters.
	 */
	private String shortenLabel(String orig)
	{
		String label;
		if (orig != null && orig.length() > 75)
		{
			if (orig.contains( "\n"))
			{
				label = orig.substring(0, orig.indexOf("\n")) + " ...";
			}
			else
			{
				label = orig.substring(0, 75) + " ...";
			}
		}
		else
		{
			label = orig;
		}
		return label;
	}
}
