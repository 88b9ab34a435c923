/*
 * Configures where a FILERO search expression comes from: either a READ parameter named
 * SearchExpression on the activity, or a constant stored under the same key in the configuration.
 * loadData picks the source from the activity data, and saveData keeps only the form that belongs
 * to the selected source. updatePageComplete holds the page incomplete until a source is chosen
 * and any constant is non-blank. The two search-kind radios are disabled and only mirror the
 * Operation entry, while the Test button runs the wizard's search on the constant text and shows
 * the result in a SearchResultDialog.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.RadioGroupManager;

import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This is a wizard page that enables the user to configure a find records connector.
 */
public class FILEROFindRecordsPage extends ExecutableComponentWizardPage
{

	/**
	 * Disabled radio that only displays whether Operation is findRecords; its partner below shows
	 * findUniqueRecord.
	 */
	private Button		btnFindAllRecords;

	private Button		btnFindUniqueRecord;

	/**
	 * Selects the SearchExpression READ parameter as the source of the expression.
	 */
	private Button		btnSearchParameter;

	private Button		btnSearchConstant;

	/**
	 * Holds the constant expression, which is saved under SearchExpression and used by the Test
	 * button.
	 */
	private Text		txtSearchConstant;

	/**
	 * Only the constant radio is registered here, together with its text field and the Test
	 * button.
	 */
	private RadioGroupManager searchGroup;


	public FILEROFindRecordsPage( FILEROWizard ecWizard )
	{
		super( ecWizard, "fileroFindRecordsPage" );

		setTitle( "Find in FILERO" );
		setDescription( "Specify what to find in FILERO." );
	}


	@Override
	public void createControl( Composite parent )
	{
		Composite container = new Composite( parent, SWT.NONE );

		setControl( container );
		container.setLayout( new GridLayout( 1, false ) );

		Group grpConfigureSearch = new Group( container, SWT.NONE );
		grpConfigureSearch.setText( "Search Kind" );
		grpConfigureSearch.setLayout( new GridLayout( 2, false ) );
		grpConfigureSearch.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false, 1, 1 ) );

		btnFindAllRecords = new Button( grpConfigureSearch, SWT.RADIO );
		// Disabled so the operation cannot be changed on this page; loadData sets the selection
		// from the configuration.
		btnFindAllRecords.setEnabled( false );
		btnFindAllRecords.setText( "Find all Records" );

		Label lblFindAllRecords = new Label( grpConfigureSearch, SWT.WRAP );
		lblFindAllRecords.setText( "Find all records matching the search expression" );

		btnFindUniqueRecord = new Button( grpConfigureSearch, SWT.RADIO );
		btnFindUniqueRecord.setEnabled( false );
		btnFindUniqueRecord.setText( "Find Unique Record" );

		Label lblTheStepWill = new Label( grpConfigureSearch, SWT.WRAP );
		lblTheStepWill.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, true, false, 1, 1 ) );
		lblTheStepWill.setText( "The step will only succeed, if exactly one record is found." );

		Group grpSearchExpression = new Group( container, SWT.NONE );
		grpSearchExpression.setText( "Search Expression" );
		grpSearchExpression.setLayout( new GridLayout( 3, false ) );
		grpSearchExpression.setLayoutData( new GridData( GridData.FILL, GridData.FILL, false, false, 1, 1 ) );

		btnSearchParameter = new Button( grpSearchExpression, SWT.RADIO );
		btnSearchParameter.setText( "From Parameter" );
		btnSearchParameter.addSelectionListener( getAutoCommitSelectionListener() );

		// Two empty labels fill the rest of the three-column row, so the constant radio starts a
		// new row.
		new Label( grpSearchExpression, SWT.NONE );
		new Label( grpSearchExpression, SWT.NONE );

		btnSearchConstant = new Button( grpSearchExpression, SWT.RADIO );
		btnSearchConstant.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false, 1, 1 ) );
		btnSearchConstant.setText( "Constant Expression" );
		btnSearchConstant.addSelectionListener( getAutoCommitSelectionListener() );

		txtSearchConstant = new Text( grpSearchExpression, SWT.BORDER | SWT.WRAP | SWT.MULTI );
		GridData gd_text = new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 );
		gd_text.heightHint = 47;
		txtSearchConstant.setLayoutData( gd_text );
		txtSearchConstant.addModifyListener( getAutoCommitModifyListener() );

		Button btnTest = new Button( grpSearchExpression, SWT.NONE );
		btnTest.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false, 1, 1 ) );
		btnTest.setText( "Test..." );
		btnTest.addSelectionListener( new SelectionAdapter()
		{

			@Override
			public void widgetSelected( SelectionEvent e )
			{
				try
				{
					// Searches with the text as typed, whether or not it has been saved yet. Any
					// exception from the search or the dialog is reported below instead of
					// propagating.
					Map<Long, String> searchResult = getECWizard().search( txtSearchConstant.getText() );

					SearchResultDialog d = new SearchResultDialog( txtSearchConstant.getShell(), searchResult );
					d.open();
				}
				catch( Exception ex )
				{
					String msg = "The search attempt has failed.";
					StatusTools.handleErrorStatus( "de.bellero.adept2.extensions.filero", msg, ex );
				}
			}
		} );

		searchGroup = new RadioGroupManager( grpSearchExpression );
		searchGroup.add( btnSearchConstant, new Control[] { txtSearchConstant, btnTest } );

		refresh();
	}


	@Override
	protected FILEROWizard getECWizard()
	{
		return (FILEROWizard) super.getECWizard();
	}


	@Override
	protected void loadData()
	{
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		String operation = conf.getString( "Operation" );
		// Any other or missing Operation value leaves both radios as they were.
		if( "findRecords".equals( operation ) )
		{
			btnFindAllRecords.setSelection( true );
			btnFindUniqueRecord.setSelection( false );
		}
		else if( "findUniqueRecord".equals( operation ) )
		{
			btnFindUniqueRecord.setSelection( true );
			btnFindAllRecords.setSelection( false );
		}

		// A READ parameter takes precedence over a constant entry. With neither present, no source
		// is selected and updatePageComplete reports an error.
		if( getData().getParameter( "SearchExpression", ActivityConstants.AccessType.READ ) != null )
			searchGroup.select( btnSearchParameter );
		else if( conf.getAllEntries().contains( "SearchExpression" ) )
		{
			// Reached because the key is among all entries, not because its value is non-null, so
			// even an empty stored value selects the constant radio.
			searchGroup.select( btnSearchConstant );
			String constExpression = conf.getString( "SearchExpression" );
			txtSearchConstant.setText( constExpression );
		}
	}


	@Override
	protected void saveData()
	{
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// Parameter source: the constant entry is removed and a STRING SearchExpression parameter
		// is built. It is added, or it replaces an existing READ parameter of that name, so no
		// duplicate is created.
		if( btnSearchParameter.getSelection() )
		{
			conf.remove( "SearchExpression" );

			ProcessModelParameter param = getECWizard().createParam( "SearchExpression", null, ProcessConstants.AdeptDataType.STRING, null, null, false, null, null, null );

			ProcessModelParameter oldParam = getData().getParameter( "SearchExpression", ActivityConstants.AccessType.READ );

			if( oldParam == null )
				getData().addParameter( param, ActivityConstants.AccessType.READ );
			else
				getData().changeParameter( oldParam, param, ActivityConstants.AccessType.READ );
		}
		else if( btnSearchConstant.getSelection() )
		{
			// Constant source: any READ parameter is removed first, so the two sources do not
			// coexist. With neither radio selected, nothing changes.
			if( getData().getParameter( "SearchExpression", ActivityConstants.AccessType.READ ) != null )
				getData().removeParameter( "SearchExpression", ActivityConstants.AccessType.READ );

			conf.setString( "SearchExpression", txtSearchConstant.getText() );
		}

	}


	@Override
	protected void updatePageComplete()
	{
		boolean complete = true;

		// Both checks run on every call, and the page is complete only if neither one clears the
		// flag.
		if( !btnSearchParameter.getSelection() && !btnSearchConstant.getSelection() )
		{
			complete = false;
			String msg = "Please selection an option for the source of the search expression.";
			addMessage( "SearchExpressionInput", IMessageProvider.ERROR, msg );
		}
		else
			removeMessage( "SearchExpressionInput" );

		// check constant search expression
		if( btnSearchConstant.getSelection() && txtSearchConstant.getText().trim().length() == 0 )
		{
			// Example: with the constant selected and text of only spaces, the first check passes,
			// but the trimmed length is 0, so the page is marked incomplete.
			complete = false;
			String msg = "Please enter a search expression.";
			addMessage( "SearchExpressionInput", IMessageProvider.ERROR, msg );
		}
		else
			removeMessage( "SearchExpressionConstant" );

		setPageComplete( complete );
	}
}
