/*
 * A one-page wizard that asks for a name and, on finish, builds a new activity template definition
 * under the given operation in development state. When the page builds its controls, it loads the
 * names of the development ATDs that already exist for that operation on the branch. Each edit of
 * the name field checks the text against those names, against disallowed characters and for
 * emptiness, and the wizard enables Finish only while that check passes. The result stays null
 * until performFinish runs, and is then read through getActivityTemplateDefinition.
 */
package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.UUIDTools;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A wizard to create a new ATD.
 */
public class ActivityTemplateDefinitionWizard extends Wizard
{
	/**
	 * Stays null unless performFinish ran, so a cancelled wizard yields null from
	 * getActivityTemplateDefinition.
	 */
	ActivityTemplateDefinition atd = null;
	final Operation parentOperation;

	/**
	 * Created in addPages; canFinish and performFinish read it, and its validation needs
	 * createControl to have built the name field and name set first.
	 */
	GeneralPage generalPage;

	private final SessionToken session;

	protected final long branch;

	private final ActivityModelFactory amf;

	private final ActivityRepository ar;

	private final FormToolkit toolkit;
	
	
	/**
	 * Constructor of the {@link ActivityTemplateDefinitionWizard}.
	 * @param session
	 * @param parentOperation
	 * @param branch
	 * @param amf
	 * @param ar
	 * @param toolkit
	 */
	public ActivityTemplateDefinitionWizard(SessionToken session, Operation parentOperation, long branch, ActivityModelFactory amf, ActivityRepository ar, FormToolkit toolkit)
	{
		super();
		this.parentOperation = parentOperation;
		this.session = session;
		this.branch = branch;
		this.amf = amf;
		this.ar = ar;
		generalPage = null;
		this.toolkit = toolkit;
	}

	/**
	 * @return the current data of the ActivityTemplateDefinitionWizard
	 */
	public ActivityTemplateDefinition getActivityTemplateDefinition()
	{
		return atd;
	}

	/**
	 * @see Wizard#addPages()
	 */
	@Override
	public void addPages()
	{
		generalPage = new GeneralPage();
		addPage(generalPage);
	}

	/**
	 * @see Wizard#createPageControls(Composite)
	 */
	@Override
	public void createPageControls(Composite pageContainer)
	{
		// Gives the area behind the page container the toolkit's background colour, so it matches
		// the form-styled page.
		Color bgColor = toolkit.getColors().getBackground();
		pageContainer.getParent().setBackground(bgColor);

		String title = "Create new Activity Template Definintion";

		setWindowTitle(title);
	}

	/**
	 * @see Wizard#performFinish()
	 */
	@Override
	public boolean performFinish()
	{
		// Apart from the parent operation, only a fresh random UUID, the typed name, 0L and
		// State.IN_DEVELOPMENT are passed; every other argument is null.
		atd = amf.createActivityTemplateDefinition(parentOperation, null, UUIDTools.createRandomUUID(), generalPage.txtName.getText(), null, null, 0L, State.IN_DEVELOPMENT, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		return true;
	}

	/**
	 * @see Wizard#canFinish()
	 */
	@Override
	public boolean canFinish()
	{
		// Finish is enabled exactly when the name passes checkValid; the page's completion flag is
		// not consulted here.
		if (generalPage.canFlipToNextPage())
			return true;
		return false;
	}

	/**
	 * @see WizardPage
	 */
	class GeneralPage extends WizardPage implements ModifyListener
	{
		Text txtName;

		protected GeneralPage()
		{
			super("general");
			this.setTitle("General Information");
			this.setDescription("Enter the name for the activity template definition.");
		}

		/**
		 * There is no second page; this method only passes the validation result on to canFinish.
		 */
		public boolean canFlipToNextPage()
		{
			return checkValid();
		}

		/**
		 * @see WizardPage#isPageComplete()
		 */
		@Override
		public boolean isPageComplete()
		{
			if (super.isPageComplete() && checkValid())
				return true;
			return false;
		}

		/**
		 * Holds names of existing development ATDs for the parent operation on this branch; filled
		 * in createControl and read by checkValid.
		 */
		private Collection<String> presentATDNames;

		@Override
		public void createControl(Composite parent)
		{			
			String ecName = parentOperation.getExecutableComponentDescription().getName();
			// The lookup key is the executable component's name plus the operation's name, limited
			// to the wizard's branch.
			Collection<ATDReference> atdRefs = ar.getATDManager().getDevelopmentATDReferencesOfOperation(session, ecName, parentOperation.getName(), branch);
			
			presentATDNames = new HashSet<String>();
			
			for (ATDReference atdRef : atdRefs)
			{
				presentATDNames.add(atdRef.getName());
			}
			
			
			// use FormToolkit with Composite
			toolkit.adapt(parent);
			Composite container = toolkit.createComposite(parent);

			GridLayout layout = new GridLayout(2, false);
			container.setLayout(layout);

			Label label;

			// name
			label = toolkit.createLabel(container, "Name");
			label.setLayoutData(GridDataFactory.lt());
			// The field starts with the operation's name, selected below so typing replaces it.
			txtName = toolkit.createText(container, parentOperation.getName(), SWT.SINGLE);
			txtName.setLayoutData(GridDataFactory.gt());
			txtName.addModifyListener(this);

			// Run once before display, so a default name that is already taken shows its error
			// straight away.
			checkValid();
			toolkit.paintBordersFor(container);
			setControl(container);
			txtName.setFocus();
			txtName.selectAll();
		}

		protected void updateButtons()
		{
			// Makes the container re-query canFinish, which runs the validation again.
			getWizard().getContainer().updateButtons();
		}

		/**
		 * Checks in order: a taken name, then disallowed characters (only for non-empty text),
		 * then emptiness. Only the first failure sets the message; with several disallowed
		 * characters present, only the first in DISALLOWED_NAME_CHARACTERS is reported. A valid
		 * name clears the message.
		 */
		protected boolean checkValid()
		{
			boolean valid = true;

			if (presentATDNames.contains(txtName.getText()))
			{
				setErrorMessage("An ATD with the given name already exists!");
				valid = false;
			}
			else if (txtName.getText().length() != 0)
			{
				for (char disallowedChar : ActivityConstants.DISALLOWED_NAME_CHARACTERS)
				{
					if (txtName.getText().indexOf(disallowedChar) != -1)
					{
						setErrorMessage(String.format("Character '%s' not allowed in name.", disallowedChar));
						valid = false;
						break;
					}
				}
			}
			else
			{
				setErrorMessage("Please enter a name for the new ATD");
				valid = false;
			}

			if (valid)
			{
				setErrorMessage(null);
			}
			return valid;

		}

		@Override
		public void modifyText(ModifyEvent e)
		{
			// The button refresh runs before the message is updated, but canFinish recomputes
			// validity itself, so the enabled state is still current.
			updateButtons();
			checkValid();
		}
	}
}
