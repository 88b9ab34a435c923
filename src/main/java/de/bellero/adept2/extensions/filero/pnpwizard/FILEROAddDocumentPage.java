/*
 * Wizard page that sets where an "add document" activity gets its target record and its document.
 * createControl builds two groups of radio buttons plus a search check box, and the text and
 * button fields are kept so later methods can read them. loadData turns the activity's
 * configuration keys and READ parameters "FileroID", "SearchExpression" and "Document" into widget
 * state. saveData writes that state back so that the record source ends up as either a
 * configuration string or a parameter, never both. updatePageComplete checks the same widgets and
 * sets error messages and page completeness.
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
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
 * P&P wizard page for the "Add Document to FILERO" activity.
 */
public class FILEROAddDocumentPage extends ExecutableComponentWizardPage {

	private Button					btnParentParameter;
	private Button					btnParentConstant;
	private Text					txtParentConstant;
	/**
	 * Check box that switches both the parameter and the constant between meaning a FILERO ID and
	 * meaning a search expression.
	 */
	private Button					btnParentUseSearch;
	/**
	 * Ties the constant text field and the Test button to the Constant Value radio.
	 */
	private RadioGroupManager		parentGroup;
	private Button					btnDocInputFileUdt;
	private Button					btnDocInputOtherUdt;
	private Text					txtDocInputUdtType;
	private Button					btnDocInputUri;
	/**
	 * Ties the UDT type text field to the Other UDT radio.
	 */
	private RadioGroupManager		docInputGroup;

	/**
	 * Creates the P&P wizard page.
	 * 
	 * @param ecWizard
	 *            The P&P wizard this page belongs to.
	 */
	public FILEROAddDocumentPage( FILEROWizard ecWizard ) {
		super( ecWizard, "fileroAddDocumentPage" );
		setTitle( "Add Document to FILERO" );
		setDescription( "Specify the source of the document and where to archive it." );
	}

	@Override
	public void createControl( Composite parent ) {
		Composite container = new Composite( parent, SWT.NONE );
		setControl( container );
		// A single column stacks the Document group above the record group.
		container.setLayout( new GridLayout( 1, false ) );

		Group grpDocument = new Group( container, SWT.NONE );
		grpDocument.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		grpDocument.setText( "Document" );
		// Two columns: each radio sits in the first column, with a filler label or the UDT text
		// field in the second.
		grpDocument.setLayout( GridLayoutFactory.swtDefaults().numColumns( 2 ).margins( 10, 10 ).create() );

		Label description = new Label( grpDocument, SWT.WRAP );
		description.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 ) );
		description.setText( "The input parameter that either contains the document itself (UDT) or the document's "
				+ "location (URI)." );

		btnDocInputFileUdt = new Button( grpDocument, SWT.RADIO );
		btnDocInputFileUdt.setText( "File UDT" );
		btnDocInputFileUdt.addSelectionListener( getAutoCommitSelectionListener() );
		// Empty filler label fills the second column so the next radio starts a new row.
		new Label( grpDocument, SWT.NONE );

		btnDocInputOtherUdt = new Button( grpDocument, SWT.RADIO );
		btnDocInputOtherUdt.setText( "Other UDT" );
		btnDocInputOtherUdt.addSelectionListener( getAutoCommitSelectionListener() );

		txtDocInputUdtType = new Text( grpDocument, SWT.BORDER );
		txtDocInputUdtType.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		txtDocInputUdtType.addModifyListener( getAutoCommitModifyListener() );

		btnDocInputUri = new Button( grpDocument, SWT.RADIO );
		btnDocInputUri.setText( "URI" );
		btnDocInputUri.addSelectionListener( getAutoCommitSelectionListener() );
		new Label( grpDocument, SWT.NONE );

		docInputGroup = new RadioGroupManager( grpDocument );
		docInputGroup.add( btnDocInputOtherUdt, new Control[] { txtDocInputUdtType } );

		Group grpAddDocumentTo = new Group( container, SWT.NONE );
		grpAddDocumentTo.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 1, 1 ) );
		grpAddDocumentTo.setText( "Add Document to Record with FILERO ID" );
		// Three columns: radio, constant text field, Test button.
		grpAddDocumentTo.setLayout( GridLayoutFactory.swtDefaults().numColumns( 3 ).margins( 10, 10 ).create() );

		btnParentParameter = new Button( grpAddDocumentTo, SWT.RADIO );
		btnParentParameter.setText( "From Parameter" );
		btnParentParameter.addSelectionListener( getAutoCommitSelectionListener() );
		// Two fillers complete the row after From Parameter.
		new Label( grpAddDocumentTo, SWT.NONE );
		new Label( grpAddDocumentTo, SWT.NONE );

		btnParentConstant = new Button( grpAddDocumentTo, SWT.RADIO );
		btnParentConstant.setText( "Constant Value" );
		btnParentConstant.addSelectionListener( getAutoCommitSelectionListener() );

		txtParentConstant = new Text( grpAddDocumentTo, SWT.BORDER );
		txtParentConstant.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		txtParentConstant.addModifyListener( getAutoCommitModifyListener() );

		// Kept as a local because it is only referenced by the listener and by parentGroup.
		Button btnTest = new Button( grpAddDocumentTo, SWT.NONE );
		btnTest.setText( "Test..." );
		btnTest.addSelectionListener( new SelectionAdapter() {

			@Override
			public void widgetSelected( SelectionEvent e ) {
				try {
					String searchExp;
					// The field is read when the button is clicked, so it is already assigned even
					// though the check box is created further down.
					if ( btnParentUseSearch.getSelection() ) {
						searchExp = txtParentConstant.getText();
					} else {
						try {
							// The parsed value is discarded; the call only checks the text. For
							// example "42" becomes "FID(42)", while "abc" shows a warning and
							// returns without searching.
							Long.parseLong( txtParentConstant.getText() );
							searchExp = "FID(" + txtParentConstant.getText() + ")";
						} catch ( NumberFormatException e1 ) {
							String msg = "The entered text is not a FILERO ID.";
							MessageDialog.openWarning( txtParentConstant.getShell(), null, msg );
							return;
						}
					}
					// The map from ID to text goes straight to the dialog, which shows whatever
					// the search returned.
					Map<Long, String> searchResult = getECWizard().search( searchExp );
					SearchResultDialog d = new SearchResultDialog( btnParentUseSearch.getShell(), searchResult );
					d.open();
				} catch ( Exception ex ) {
					String msg = "The search attempt has failed.";
					StatusTools.handleErrorStatus( "de.bellero.adept2.extensions.filero", msg, ex );
				}
			}
		} );

		Label label = new Label( grpAddDocumentTo, SWT.NONE );
		label.setText( "Use Search" );

		btnParentUseSearch = new Button( grpAddDocumentTo, SWT.CHECK );
		btnParentUseSearch.setText( "Parameter / Value is a Search Expression" );
		btnParentUseSearch.addSelectionListener( getAutoCommitSelectionListener() );
		new Label( grpAddDocumentTo, SWT.NONE );

		parentGroup = new RadioGroupManager( grpAddDocumentTo );
		parentGroup.add( btnParentConstant, new Control[] { txtParentConstant, btnTest } );
		new Label( grpAddDocumentTo, SWT.NONE );

		Label lblTheSearchExpression = new Label( grpAddDocumentTo, SWT.NONE );
		lblTheSearchExpression.setText( "The Search Expression must return exactly one result." );
		new Label( grpAddDocumentTo, SWT.NONE );

		refresh();
	}

	@Override
	protected FILEROWizard getECWizard() {
		// The cast holds because the constructor only accepts a FILEROWizard.
		return (FILEROWizard) super.getECWizard();
	}

	@Override
	protected void loadData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// ID Source
		boolean done = false;

		// Try configuration
		String fileroId = conf.getString( "FileroID" );
		// Sources are tried in a fixed priority: constant ID, ID parameter, constant search
		// expression, search parameter. The done flag makes the first hit win. If none is found,
		// no record radio is selected and updatePageComplete reports the IDSource error.
		if ( fileroId != null ) {
			btnParentUseSearch.setSelection( false );
			parentGroup.select( btnParentConstant );
			txtParentConstant.setText( fileroId );
			done = true;
		}

		// Try parameter
		if ( !done ) {
			ProcessModelParameter fileroIdParam = getData().getParameter( "FileroID",
					ActivityConstants.AccessType.READ );
			if ( fileroIdParam != null ) {
				btnParentUseSearch.setSelection( false );
				parentGroup.select( btnParentParameter );
				done = true;
			}
		}

		// Try search expression configuration
		if ( !done ) {
			String searchExp = conf.getString( "SearchExpression" );
			if ( searchExp != null ) {
				btnParentUseSearch.setSelection( true );
				parentGroup.select( btnParentConstant );
				txtParentConstant.setText( searchExp );
				done = true;
			}
		}

		// Try search expression parameter
		if ( !done ) {
			ProcessModelParameter searchExpParam = getData().getParameter( "SearchExpression",
					ActivityConstants.AccessType.READ );
			if ( searchExpParam != null ) {
				btnParentUseSearch.setSelection( true );
				parentGroup.select( btnParentParameter );
				done = true;
			}
		}

		// Document input param
		ProcessModelParameter docParam = getData().getParameter( "Document",
				ActivityConstants.AccessType.READ );
		// URI maps to the URI radio. A user-defined type named "File" or "FileUDT" maps to File
		// UDT, and any other UDT name maps to Other UDT with the name filled in. A parameter of
		// any other data type leaves the document radios unselected.
		if ( docParam != null ) {
			if ( docParam.getDataType() == ProcessConstants.AdeptDataType.URI ) {
				docInputGroup.select( btnDocInputUri );
			} else if ( docParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED ) {
				if ( "File".equals( docParam.getUDTName() )
						|| "FileUDT".equals( docParam.getUDTName() ) ) {
					docInputGroup.select( btnDocInputFileUdt );
				} else {
					docInputGroup.select( btnDocInputOtherUdt );
					txtDocInputUdtType.setText( docParam.getUDTName() );
				}
			}
		}
	}

	@Override
	protected void saveData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// Parent
		if ( btnParentUseSearch.getSelection() ) {
			conf.remove( "FileroID" );
			if ( getData().getParameter( "FileroID", ActivityConstants.AccessType.READ ) != null ) {
				getData().removeParameter( "FileroID", ActivityConstants.AccessType.READ );
			}
			if ( btnParentParameter.getSelection() ) {
				conf.remove( "SearchExpression" );
				// The parameter is rebuilt as STRING on every save. An existing one is changed in
				// place rather than added a second time.
				ProcessModelParameter param = getECWizard().createParam( "SearchExpression", null,
						ProcessConstants.AdeptDataType.STRING, null, null, false, null, null, null );
				ProcessModelParameter oldParam = getData().getParameter( "SearchExpression",
						ActivityConstants.AccessType.READ );
				if ( oldParam == null ) {
					getData().addParameter( param, ActivityConstants.AccessType.READ );
				} else {
					getData().changeParameter( oldParam, param, ActivityConstants.AccessType.READ );
				}
			} else if ( btnParentConstant.getSelection() ) {
				if ( getData().getParameter( "SearchExpression", ActivityConstants.AccessType.READ ) != null ) {
					getData().removeParameter( "SearchExpression", ActivityConstants.AccessType.READ );
				}
				conf.setString( "SearchExpression", txtParentConstant.getText() );
			}
		} else {
			// The mirror case: the search-expression state is cleared before the FILERO ID is
			// stored.
			conf.remove( "SearchExpression" );
			if ( getData().getParameter( "SearchExpression", ActivityConstants.AccessType.READ ) != null ) {
				getData().removeParameter( "SearchExpression", ActivityConstants.AccessType.READ );
			}
			if ( btnParentParameter.getSelection() ) {
				conf.remove( "FileroID" );
				// The ID parameter is typed INTEGER, unlike the STRING search parameter.
				ProcessModelParameter param = getECWizard().createParam( "FileroID", null,
						ProcessConstants.AdeptDataType.INTEGER, null, null, false, null, null, null );
				ProcessModelParameter oldParam = getData().getParameter( "FileroID",
						ActivityConstants.AccessType.READ );
				if ( oldParam == null ) {
					getData().addParameter( param, ActivityConstants.AccessType.READ );
				} else {
					getData().changeParameter( oldParam, param, ActivityConstants.AccessType.READ );
				}
			} else if ( btnParentConstant.getSelection() ) {
				if ( getData().getParameter( "FileroID", ActivityConstants.AccessType.READ ) != null ) {
					getData().removeParameter( "FileroID", ActivityConstants.AccessType.READ );
				}
				// The text is stored exactly as entered; updatePageComplete is what checks that it
				// parses as a long.
				conf.setString( "FileroID", txtParentConstant.getText() );
			}
		}

		// Document
		ProcessModelParameter docParam = getData().getParameter( "Document",
				ActivityConstants.AccessType.READ );
		// Stays null when the existing parameter already matches the selection, so a matching
		// parameter is left untouched.
		ProcessModelParameter newDocParam = null;
		if ( btnDocInputUri.getSelection() ) {
			if ( docParam == null || docParam.getDataType() != ProcessConstants.AdeptDataType.URI ) {
				newDocParam = createDocumentParam( ProcessConstants.AdeptDataType.URI, null );
			}
		} else if ( btnDocInputFileUdt.getSelection() ) {
			// An existing "File" UDT also counts as a match, but new parameters are always named
			// "FileUDT". For example, an existing USERDEFINED "File" parameter with File UDT
			// selected causes no change.
			if ( docParam == null
					|| ( docParam.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED
					|| ( !"File".equals( docParam.getUDTName() ) && !"FileUDT"
							.equals( docParam.getUDTName() ) ) ) ) {
				newDocParam = createDocumentParam( ProcessConstants.AdeptDataType.USERDEFINED,
						"FileUDT" );
			}
		} else if ( btnDocInputOtherUdt.getSelection() ) {
			// Uses an exact string comparison, so a name that differs only in case causes the
			// parameter to be replaced.
			if ( docParam == null
					|| ( docParam.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED
					|| !txtDocInputUdtType.getText().equals( docParam.getUDTName() ) ) ) {
				newDocParam = createDocumentParam( ProcessConstants.AdeptDataType.USERDEFINED,
						txtDocInputUdtType.getText() );
			}
		}
		if ( newDocParam != null ) {
			if ( docParam == null ) {
				getData().addParameter( newDocParam, ActivityConstants.AccessType.READ );
			} else {
				getData().changeParameter( docParam, newDocParam, ActivityConstants.AccessType.READ );
			}
		}
	}

	@Override
	protected void updatePageComplete() {
		// Each check adds or removes its own keyed message, and the page is complete only if no
		// check fails.
		boolean complete = true;

		// IDSource
		if ( !btnParentParameter.getSelection() && !btnParentConstant.getSelection() ) {
			String msg = "Please specify to which FILERO record the document should be added.";
			addMessage( "IDSource", IMessageProvider.ERROR, msg );
			complete = false;
		} else {
			removeMessage( "IDSource" );
		}

		// Parent
		removeMessage( "Parent" );
		if ( btnParentConstant.getSelection() ) {
			if ( !btnParentUseSearch.getSelection() ) {
				try {
					// Rejects empty text, letters, surrounding spaces and numbers outside the long
					// range; for example "12a" fails.
					Long.parseLong( txtParentConstant.getText() );
				} catch ( NumberFormatException e ) {
					String msg = "The specified value is not a valid FILERO ID. If it is a search expression please tick the appropriate check box.";
					addMessage( "Parent", IMessageProvider.ERROR, msg );
					complete = false;
				}
			} else if ( txtParentConstant.getText().length() == 0 ) {
				String msg = "Please enter a search expression.";
				addMessage( "Parent", IMessageProvider.ERROR, msg );
				complete = false;
			}
		}

		// DocInputParam
		if ( !btnDocInputUri.getSelection() && !btnDocInputFileUdt.getSelection() && !btnDocInputOtherUdt.getSelection() ) {
			String msg = "Please select by which kind of input parameter the document will be provided.";
			addMessage( "DocInputParam", IMessageProvider.ERROR, msg );
			complete = false;
		} else if ( btnDocInputOtherUdt.getSelection() ) {
			if ( txtDocInputUdtType.getText().length() == 0 ) {
				String msg = "Please enter a UDT name for the parameter.";
				addMessage( "DocInputParam", IMessageProvider.ERROR, msg );
				complete = false;
			} else {
				removeMessage( "DocInputParam" );
			}
		} else {
			removeMessage( "DocInputParam" );
		}

		setPageComplete( complete );
	}
	
	/**
	 * The parameter is always named "Document"; udtName is null for the URI case.
	 */
	private ProcessModelParameter createDocumentParam( ProcessConstants.AdeptDataType dataType, String udtName ) {
		return getECWizard().createParam( "Document", null, dataType, udtName, null, false, null,
				null, null );
	}
}
