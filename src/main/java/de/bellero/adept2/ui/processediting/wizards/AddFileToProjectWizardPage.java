/*
 * Collects a workspace container path, a link name and a file-system file path. createControl
 * builds a three-column grid of label, text field and optional Browse button, presets the
 * container from the workbench selection, and sends every text change to dialogChanged.
 * dialogChanged runs its checks in a fixed order and marks the page complete only when all of them
 * pass. The Browse buttons only fill the text fields, and that fill triggers the same validation.
 * The getters return the trimmed field texts.
 */
package de.bellero.adept2.ui.processediting.wizards;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Wizard-Seite, auf der der Zielordner im Workspace, der Name des Links und die verlinkte Datei
 * gewählt werden.
 */
public class AddFileToProjectWizardPage extends WizardPage
{
	/**
	 * Read only by initialize to preset the container.
	 */
	private final ISelection selection;

	private Text containerText;
	private Text linkNameText;
	private Text filePathText;

	/**
	 * Konstruktor.
	 * 
	 * @param selection the workbench selection; a selected resource presets the container
	 * @param title the title of the page
	 * @param description the description of the page
	 */
	public AddFileToProjectWizardPage(ISelection selection, String title, String description)
	{
		super("addFileToProjectWizardPage");
		setTitle(title);
		setDescription(description);
		this.selection = selection;
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout(3, false));

		// One listener is shared by all three fields, so an edit in any of them revalidates the
		// whole page.
		ModifyListener validator = new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				dialogChanged();
			}
		};

		new Label(container, SWT.NULL).setText("&Container:");
		containerText = new Text(container, SWT.BORDER | SWT.SINGLE);
		containerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerText.addModifyListener(validator);
		Button containerButton = new Button(container, SWT.PUSH);
		containerButton.setText("Browse...");
		containerButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleContainerBrowse();
			}
		});

		new Label(container, SWT.NULL).setText("&Link name:");
		linkNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// The link name row has no Browse button, so its field spans the remaining two columns of
		// the grid.
		gd.horizontalSpan = 2;
		linkNameText.setLayoutData(gd);
		linkNameText.addModifyListener(validator);

		new Label(container, SWT.NULL).setText("&File:");
		filePathText = new Text(container, SWT.BORDER | SWT.SINGLE);
		filePathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		filePathText.addModifyListener(validator);
		Button fileButton = new Button(container, SWT.PUSH);
		fileButton.setText("Browse...");
		fileButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleFileBrowse();
			}
		});

		// Validation runs explicitly after the preset because, when nothing is preset, no modify
		// event fires and the page would not yet show its first error.
		initialize();
		dialogChanged();
		setControl(container);
	}

	/**
	 * Presets the container from the selected resource: a container itself, or the parent of a
	 * selected file.
	 */
	private void initialize()
	{
		if (selection instanceof IStructuredSelection && !selection.isEmpty())
		{
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IResource)
			{
				IResource resource = (IResource) obj;
				// Example: a selected file /proj/models/a.xml presets /proj/models, while a
				// selected folder presets itself.
				IContainer container = resource instanceof IContainer ? (IContainer) resource : resource.getParent();
				if (container != null)
				{
					containerText.setText(container.getFullPath().toString());
				}
			}
		}
	}

	private void handleContainerBrowse()
	{
		// Passing false lets the user pick only existing containers, not type a new name.
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), false,
				"Select the container of the link");
		if (dialog.open() == ContainerSelectionDialog.OK)
		{
			Object[] result = dialog.getResult();
			if (result != null && result.length == 1)
			{
				// The dialog returns the chosen container as a workspace path.
				containerText.setText(((IPath) result[0]).toString());
			}
		}
	}

	private void handleFileBrowse()
	{
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String path = dialog.open();
		if (path != null)
		{
			filePathText.setText(path);
			// The file name is proposed as the link name when none was entered yet.
			if (getLinkName().length() == 0)
			{
				// Example: a chosen path /data/model.xml proposes "model.xml".
				linkNameText.setText(new File(path).getName());
			}
		}
	}

	/**
	 * Checks the entries and shows the first problem as error message of the page.
	 */
	private void dialogChanged()
	{
		// Only the first failing check is reported; for example, an empty container and an empty
		// file path show just the container message.
		String containerName = getContainerName();
		if (containerName.length() == 0)
		{
			updateStatus("The container must be specified.");
			return;
		}
		// findMember returns null for a path with no resource, and the IContainer test rejects a
		// path that names a file.
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		if (container == null || !(container instanceof IContainer) || !container.exists())
		{
			updateStatus("The container must exist.");
			return;
		}
		// A closed project exists but is not accessible, so it fails here.
		if (!container.isAccessible())
		{
			updateStatus("The project must be writable.");
			return;
		}
		if (getLinkName().length() == 0)
		{
			updateStatus("The link name must be specified.");
			return;
		}
		// Backslashes are turned into slashes first, so both "a/b" and "a\b" are rejected and the
		// link name must be a single segment.
		if (getLinkName().replace('\\', '/').indexOf('/') >= 0)
		{
			updateStatus("The link name must be valid.");
			return;
		}
		if (getFilePath().length() == 0)
		{
			updateStatus("The file must be specified.");
			return;
		}
		// isFile is false both for a missing path and for a directory.
		if (!new File(getFilePath()).isFile())
		{
			updateStatus("The file must exist.");
			return;
		}
		updateStatus(null);
	}

	private void updateStatus(String message)
	{
		setErrorMessage(message);
		// A null message clears the error and completes the page; any message leaves it
		// incomplete.
		setPageComplete(message == null);
	}

	/**
	 * @return the workspace path of the container that gets the link
	 */
	public String getContainerName()
	{
		// Trimming means leading or trailing blanks in the field never reach the validation or the
		// caller.
		return containerText.getText().trim();
	}

	/**
	 * @return the name of the link inside the container
	 */
	public String getLinkName()
	{
		return linkNameText.getText().trim();
	}

	/**
	 * @return the path of the linked file in the file system
	 */
	public String getFilePath()
	{
		return filePathText.getText().trim();
	}
}
