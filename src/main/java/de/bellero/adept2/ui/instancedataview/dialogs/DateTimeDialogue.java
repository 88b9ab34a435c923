/*
 * Shows a dialog for picking a date range, with a drop-down date field and a calendar widget for
 * each of the start and the end. widgetSelected copies each change into the partner widget so the
 * field and the calendar of a bound always agree. On OK, the two drop-down fields are written into
 * the start and end calendars, set to the start and the end of their days. If the end falls before
 * the start, a warning is shown and the dialog stays open. The calendars are the caller's own
 * objects when given, so the caller sees the values written on OK, and getResultDate returns them
 * as a pair.
 */
package de.bellero.adept2.ui.instancedataview.dialogs;

import de.bellero.adept2.ui.instancedataview.Activator;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;

import java.util.Calendar;
import java.util.Locale;

import nl.InstanceDataViewMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DateTimeDialogue extends Dialog implements SelectionListener, ModifyListener {
    
    /**
     * Loaded for the active agent's locale, which also serves as the locale for default calendars.
     */
    private final Messages messages;

    /**
     * Created in configureShell, which JFace runs before createDialogArea and createButtonBar,
     * both of which use it.
     */
    FormToolkit toolkit;

    DateTime dateTextFrom;
    DateTime dateTextTo;

    DateTime dateChooserFrom;
    DateTime dateChooserTo;

    Composite timeArea;

    final Calendar startDate;
    final Calendar endDate;

    String title;

    /**
     * A null start or end date is replaced by a calendar set to the current time.
     */
    public DateTimeDialogue( Shell parentShell, Calendar startDate, Calendar endDate, String title ) {
        super( parentShell );
        Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
        messages = InstanceDataViewMessagesLoader.forLocale( locale );
        this.title = title;
        if ( startDate != null ) {
            this.startDate = startDate;
        } else {
            this.startDate = Calendar.getInstance( locale );
        }

        if ( endDate != null ) {
            this.endDate = endDate;
        } else {
            this.endDate = Calendar.getInstance( locale );
        }
    }

    @Override
    protected void configureShell( Shell newShell ) {
        super.configureShell( newShell );
        // The shell gets a fixed localized title; the title argument is used as the form heading
        // instead.
        newShell.setText( messages.getString( "DTDTitle" ) );
        toolkit = new FormToolkit( newShell.getDisplay() );
        toolkit.adapt( newShell );
    }

    @Override
    protected Control createDialogArea( Composite parent ) {
        toolkit.adapt( parent );
        // create composite
        Composite client = toolkit.createComposite( parent );
        client.setLayoutData( new GridData( GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL ) );

        GridLayout layout = new GridLayout( 1, false );
        client.setLayout( layout );
        applyDialogFont( client );

        final Form form = toolkit.createForm( client );
        form.setText( title );

        GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        form.setLayoutData( gridData );

        toolkit.decorateFormHeading( form );
        final Composite body = form.getBody();
        body.setFont( JFaceResources.getDefaultFont() );
        body.setLayout( new GridLayout( 1, false ) );

        timeArea = createtimeArea( body );

        return client;
    }

    private Composite createtimeArea( Composite parent ) {
        Composite area = toolkit.createComposite( parent );
        // Four columns give two rows: the labels and drop-down fields, then the two calendars,
        // each placed after an empty spacer label.
        GridLayout l = new GridLayout( 4, false );
        l.marginWidth = 20;
        l.marginHeight = 5;
        l.horizontalSpacing = 20;
        area.setLayout( l );

        GridData layoutData = new GridData( SWT.TOP, SWT.FILL, false, false );
        area.setLayoutData( layoutData );

        // Calendar.MONTH is zero-based like the month of SWT DateTime, so the values pass to
        // setDate unchanged.
        int year = startDate.get( Calendar.YEAR );
        int month = startDate.get( Calendar.MONTH );
        int day = startDate.get( Calendar.DAY_OF_MONTH );
        Label fromDateLbl = toolkit.createLabel( area, messages.getString( "DTDStartDateLbl" ) );
        layoutData = new GridData( SWT.FILL, SWT.CENTER, false, false );
        fromDateLbl.setLayoutData( layoutData );

        dateTextFrom = new DateTime( area, SWT.DATE | SWT.BORDER );
        layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
        dateTextFrom.setLayoutData( layoutData );

        dateTextFrom.setDate( year, month, day );
        dateTextFrom.setEnabled( true );

        dateTextFrom.addSelectionListener( this );

        year = endDate.get( Calendar.YEAR );
        month = endDate.get( Calendar.MONTH );
        day = endDate.get( Calendar.DAY_OF_MONTH );

        Label toDateLbl = toolkit.createLabel( area, messages.getString( "DTDEndDateLbl" ) );
        layoutData = new GridData( SWT.FILL, SWT.CENTER, false, false );
        toDateLbl.setLayoutData( layoutData );

        dateTextTo = new DateTime( area, SWT.DATE | SWT.BORDER );
        layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
        dateTextTo.setLayoutData( layoutData );

        dateTextTo.setDate( year, month, day );
        dateTextTo.setEnabled( true );

        dateTextTo.addSelectionListener( this );

        toolkit.createLabel( area, "" );

        dateChooserFrom = new DateTime( area, SWT.CALENDAR | SWT.BORDER );
        layoutData = new GridData( SWT.FILL, SWT.CENTER, false, false );
        dateChooserFrom.setLayoutData( layoutData );

        dateChooserFrom.setDate( startDate.get( Calendar.YEAR ), startDate.get( Calendar.MONTH ), startDate.get( Calendar.DAY_OF_MONTH ) );
        dateChooserFrom.setEnabled( true );

        dateChooserFrom.addSelectionListener( this );

        toolkit.createLabel( area, "" );

        dateChooserTo = new DateTime( area, SWT.CALENDAR | SWT.BORDER );
        layoutData = new GridData( SWT.FILL, SWT.CENTER, false, false );
        layoutData.verticalSpan = 4;
        dateChooserTo.setLayoutData( layoutData );

        dateChooserTo.setDate( endDate.get( Calendar.YEAR ), endDate.get( Calendar.MONTH ), endDate.get( Calendar.DAY_OF_MONTH ) );
        dateChooserTo.setEnabled( true );

        dateChooserTo.addSelectionListener( this );

        return area;
    }

    @Override
    protected Control createButtonBar( Composite parent ) {
        toolkit.adapt( parent );
        Control control = super.createButtonBar( parent );
        toolkit.adapt( control, true, true );
        getButton( Window.OK ).setText( messages.getString( "DTDOkBtn" ) );
        // Focus starts on the OK button rather than on a date field.
        getButton( Window.OK ).setFocus();
        getButton( Window.CANCEL ).setText( messages.getString( "DTDCancelBtn" ) );

        return control;
    }

    @Override
    protected void okPressed() {
        // Only the drop-down fields are read; the calendars always hold the same dates because of
        // widgetSelected.
        int year = dateTextFrom.getYear();
        int month = dateTextFrom.getMonth();
        int day = dateTextFrom.getDay();
        // The start is set to 00:00:00 and the end to 23:59:59. Choosing the same day for both
        // therefore passes the check, with the end about 86,399 seconds after the start.
        startDate.set( year, month, day, 0, 0, 0 );
        long fromDate = startDate.getTimeInMillis();

        year = dateTextTo.getYear();
        month = dateTextTo.getMonth();
        day = dateTextTo.getDay();
        // Both calendars are overwritten before the comparison, so after a rejected OK they hold
        // the rejected dates.
        endDate.set( year, month, day, 23, 59, 59 );
        long toDate = endDate.getTimeInMillis();

        if ( toDate < fromDate ) {
            MessageBox messageDialog = new MessageBox( getShell(), SWT.ICON_WARNING );
            messageDialog.setText( messages.getString( "IDVStartDateWarning" ) );
            messageDialog.setMessage( messages.getString( "IDVStartDateWarningMsg" ) );
            messageDialog.open();
            // Returning without super.okPressed() keeps the dialog open for correction.
            return;
        }

        super.okPressed();
    }

    /**
     * Wraps the two stored calendars; they hold the chosen range only after OK has been accepted.
     */
    public Pair<Calendar, Calendar> getResultDate() {
        return new Pair<>( startDate, endDate );
    }

    @Override
    public void widgetDefaultSelected( SelectionEvent e ) {
    }

    /**
     * Each of the four widgets updates only its partner: a field updates its calendar and a
     * calendar updates its field.
     */
    @Override
    public void widgetSelected( SelectionEvent e ) {
        if ( dateTextFrom == e.getSource() ) {
            DateTime actualDate = (DateTime) e.getSource();
            dateChooserFrom.setDate( actualDate.getYear(), actualDate.getMonth(), actualDate.getDay() );
        } else if ( dateTextTo == e.getSource() ) {
            DateTime actualDate = (DateTime) e.getSource();
            dateChooserTo.setDate( actualDate.getYear(), actualDate.getMonth(), actualDate.getDay() );
        } else if ( dateChooserFrom == e.getSource() ) {
            DateTime actualDate = (DateTime) e.getSource();
            dateTextFrom.setDate( actualDate.getYear(), actualDate.getMonth(), actualDate.getDay() );
        } else if ( dateChooserTo == e.getSource() ) {
            DateTime actualDate = (DateTime) e.getSource();
            dateTextTo.setDate( actualDate.getYear(), actualDate.getMonth(), actualDate.getDay() );
        }
    }

    /**
     * The dialog is not registered as a modify listener in this class, so this method does
     * nothing.
     */
    @Override
    public void modifyText( ModifyEvent e ) {
    }
}
