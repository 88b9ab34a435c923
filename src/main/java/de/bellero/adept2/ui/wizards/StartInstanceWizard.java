package de.bellero.adept2.ui.wizards;

import de.bellero.adept2.Activator;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.util.jface.viewers.ParameterValuesUIComponent;
import de.bellero.adept2.ui.util.wizard.ExtendedWizardPage;
import de.bellero.adept2.util.i18n.Messages;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard with a single page for entering the input values used to start a process instance.
 */
public class StartInstanceWizard extends Wizard
{
	/**
	 * Static input values page for specifying values for the input parameters.
	 */
	protected class InputValuesPage extends ExtendedWizardPage
	{
		static final String PAGE_NAME = "InputValues";

		/** The template input parameters for which values are entered. */
		private Set<ProcessModelParameter> templateInputParams;

		/** The UI component in which the values for the template input parameters are entered. */
		private ParameterValuesUIComponent paramsComponent;

		/** Creates a new wizard page, providing a static page for providing values for the specified parameters. */
		public InputValuesPage(Set<ProcessModelParameter> templateInputParams)
		{
			super(PAGE_NAME);
			setTitle(messages.getString("SIW.InputValues"));
			setDescription(messages.getString("SIW.VerifyInputValues"));

			this.templateInputParams = templateInputParams;
		}

		@Override
		public void createControl(Composite parent)
		{
			// Values are parsed with the JVM default locale, while the texts follow the active
			// agent's locale.
			paramsComponent = new ParameterValuesUIComponent(parent, Locale.getDefault(), false);
			// Completion follows every value change. The initial state is set explicitly below.
			paramsComponent.addValueUpdateListener(() -> setPageComplete(paramsComponent.isComplete()));
			paramsComponent.setParameters(templateInputParams);
			setPageComplete(paramsComponent.isComplete());

			setControl(paramsComponent.getControl());
		}

		/**
		 * Nothing is loaded or saved, because the values are read directly from the component.
		 */
		@Override
		protected void loadData()
		{}

		@Override
		protected void saveData()
		{}
	}

	public enum VersionSelectionPolicy
	{
		SAME_VERSION, LATEST_VERSION
	}

	private InputValuesPage inputValuesPage;

	protected final Messages messages;

	public StartInstanceWizard(Set<ProcessModelParameter> templateInputParams)
	{
		// Texts use the locale of the active agent, not the JVM default.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent()
				.getLocale();
		this.messages = GlobalMessagesLoader.forLocale(locale);

		setWindowTitle(messages.getString("SIW.StartProcessInstance"));
		inputValuesPage = new InputValuesPage(templateInputParams);
	}

	/**
	 * Adds this wizard's pages to itself.
	 */
	@Override
	public void addPages()
	{
		super.addPages();

		addPage(inputValuesPage);
	}

	public Map<String, Serializable> getInputValues()
	{
		// paramsComponent only exists after the page control has been created. Calling this
		// earlier fails with a NullPointerException.
		return inputValuesPage.paramsComponent.getValues();
	}

	/**
	 * Writes all input values as specified on the {@link #inputValuesPage} to the provided instanceDataContainer.
	 *
	 * @param templateInputParameters The parameters whose values are written.
	 * @param instanceDataContainer The container receiving the values.
	 * @throws NoSuchParameterException If the container does not know a parameter.
	 * @throws InvalidDataTypeException If a value does not fit the parameter's data type.
	 */
	public void writeInputValuesTo(Set<ProcessModelParameter> templateInputParameters, InstanceDataContainer instanceDataContainer)
			throws InvalidDataTypeException, NoSuchParameterException
	{
		Map<String, Serializable> inputValues = getInputValues();

		for (ProcessModelParameter inParam : templateInputParameters)
		{
			// Values are keyed by parameter name. Parameters without a value are skipped, so the
			// container keeps what it already holds for them.
			Serializable value = inputValues.get(inParam.getName());

			if (value == null)
			{
				continue;
			}

			// The casts assume that the component yields Long for INTEGER, Double for FLOAT, and
			// so on. A different type throws ClassCastException. Data types without a case are
			// ignored.
			switch (inParam.getDataType())
			{
			case INTEGER:
				instanceDataContainer.setInteger(inParam.getName(), (Long) value);
				break;
			case FLOAT:
				instanceDataContainer.setFloat(inParam.getName(), (Double) value);
				break;
			case STRING:
				instanceDataContainer.setString(inParam.getName(), (String) value);
				break;
			case BOOLEAN:
				instanceDataContainer.setBoolean(inParam.getName(), (Boolean) value);
				break;
			case DATE:
				instanceDataContainer.setDate(inParam.getName(), (Date) value);
				break;
			case URI:
				instanceDataContainer.setURI(inParam.getName(), (URI) value);
				break;
			case USERDEFINED:
				instanceDataContainer.setUDT(inParam.getName(), (UDTValue) value);
				break;
			}
		}
	}

	@Override
	public boolean performFinish()
	{
		// Finishing stores nothing itself. Callers obtain the values through getInputValues or
		// writeInputValuesTo.
		return true;
	}
}
