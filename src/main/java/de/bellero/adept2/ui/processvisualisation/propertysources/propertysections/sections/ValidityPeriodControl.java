package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.timemodel.ValidityPeriod;
import de.bellero.adept2.ui.icons.MiscImages;
import de.bellero.adept2.ui.util.CalendarToolTip;
import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/** This class contains all relevant widgets for setting validity periods of execution */
public class ValidityPeriodControl
{

  /** The DateTime widget for setting the time <code>from</code> which an activity can be started */
  private DateTime      startFromTimeWidget;

  /** The DateTime widget for setting the date <code>from</code> which an activity can be started */
  private DateTime      startFromDateWidget;

  /** The image label used for showing the 'From' calendar tool tip */
  private Label                         startFromCalendarImgLbl;

  /**
   * The tool tip shown when clicking on the calendar image. See
   * {@link #startFromCalendarImgLbl}.
   */
  private CalendarToolTip               startFromCalendarToolTip;

  /** The check button used for determining whether the <code>from</code> time is set, or not */
  private Button                              startFromCheckButton;

  /**
   * Calculated value of <code>from</code> and <code>until</code> attributes determining the
   * possible timeframe when the <code>activity</code> can be completed. May be <code>null</code>.
   */
  public ValidityPeriod                 completionValidityPeriod;

  /**
   * Calculated value of <code>from</code> and <code>until</code> atributes determining the possible
   * timeframe when the <code>activity</code> can be started. May be <code>null</code>.
   */
  public ValidityPeriod                 startValidityPeriod;

  /** The button used for determining whether the <code>from</code> completion time is set, or not */
  private Button                              completionFromCheckButton;

  /** The DateTime widget for setting the time <code>from</code> which an activity can be completed */
  private DateTime                            completionFromTimeWidget;

  /**
   * The DateTime widget for setting the date <code>from</code> which an activity can be completed
   */
  private DateTime                            completionFromDateWidget;

  /** The image label used for showing the 'From' calendar tool tip */
  private Label                         completionFromCalendarImgLbl;

  /**
   * The tool tip shown when clicking on the calendar image. See
   * {@link #completionFromCalendarImgLbl}.
   */
  private CalendarToolTip               completionFromCalendarToolTip;

  /** The button used for determining whether the <code>until</code> start time is set, or not */
  private Button                              startUntilCheckButton;

  /** The DateTime widget for setting the time <code>until</code> which an activity can be started */
  private DateTime                            startUntilTimeWidget;

  /** The DateTime widget for setting the date <code>until</code> which an activity can be started */
  private DateTime                            startUntilDateWidget;

  /** The image label used for showing the 'Until' calendar tool tip */
  private Label                         startUntilCalendarImgLbl;

  /**
   * The tool tip shown when clicking on the calendar image. See
   * {@link #startUntilCalendarImgLbl}.
   */
  private CalendarToolTip               startUntilCalendarToolTip;

  /** The button used for determining whether the <code>until</code> completion time is set, or not */
  private Button                              completionUntilCheckButton;

  /**
   * The DateTime widget for setting the time <code>until</code> which an activity can be completed
   */
  private DateTime                            completionUntilTimeWidget;

  /**
   * The DateTime widget for setting the date <code>until</code> which an activity can be completed
   */
  private DateTime                            completionUntilDateWidget;

  /** The image label used for showing the 'Until' calendar tool tip */
  private Label                         completionUntilCalendarImgLbl;

  /**
   * The tool tip shown when clicking on the calendar image. See
   * {@link #completionUntilCalendarImgLbl}.
   */
  private CalendarToolTip               completionUntilCalendarToolTip;

  /**
   * Callback for notifying the creator of the {@link ValidityPeriodControl} about modifications
   */
  private ModifyListener                listener;

  /**
   * Creates a new {@link ValidityPeriodControl} instance.
   *
   * @param toolkit
   *          The widget factory used for creating the validity controls.
   * @param validitySectionClient
   *          The parent widget for the validity controls.
   */
  public ValidityPeriodControl(TabbedPropertySheetWidgetFactory toolkit, Composite validitySectionClient)
  {
    // Shared by all time and date widgets and by the calendar tool tips. Any value change is
    // written into the validity periods at once and then reported.
    SelectionListener defaultSelectionListener = new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        saveValidityPeriodChanges();
        // Notification comes after saving, so a listener reading startValidityPeriod or
        // completionValidityPeriod sees the values just taken from the widgets.
        setModified();
      }
    };

    Group startValidityGroup = toolkit.createGroup(validitySectionClient, "Start Validity");
    startValidityGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
    // Four columns hold one bound per row: check box, time, date and calendar label.
    GridLayout startValidityLayout = new GridLayout(4, false);
    startValidityGroup.setLayout(startValidityLayout);

    startFromCheckButton = toolkit.createButton(startValidityGroup, "From", SWT.CHECK);
    startFromCheckButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Enablement is updated first so the time, date and calendar controls follow the check
        // box. Saving reads the check boxes itself, so it does not depend on this step.
        updateValidityWidgetsEnablement();
        saveValidityPeriodChanges();
        setModified();
      }
    });

    // SWT.SHORT limits the time widget to hours and minutes, matching the zero seconds used when
    // saving.
    startFromTimeWidget = new DateTime(startValidityGroup, SWT.TIME | SWT.SHORT);
    toolkit.adapt(startFromTimeWidget);
    GridData startFromLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    startFromTimeWidget.setLayoutData(startFromLayoutData);
    startFromTimeWidget.addSelectionListener(defaultSelectionListener);

    // The date widget supplies year, month and day; the time of day comes from the widget above.
    startFromDateWidget = new DateTime(startValidityGroup, SWT.DATE);
    toolkit.adapt(startFromDateWidget);
    startFromLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    startFromDateWidget.setLayoutData(startFromLayoutData);
    startFromDateWidget.addSelectionListener(defaultSelectionListener);

    startFromCalendarImgLbl = toolkit.createLabel(startValidityGroup, "", SWT.NONE);
    Image startFromImage = MiscImages.getImage("calendar.png");
    startFromCalendarImgLbl.setImage(startFromImage);

    // The tool tip is tied to the date widget only; hours and minutes change only through the time
    // widget.
    startFromCalendarToolTip = new CalendarToolTip(startFromCalendarImgLbl, startFromDateWidget);
    startFromCalendarToolTip.setShift(new Point(-5, -5));
    startFromCalendarToolTip.setHideOnMouseDown(false);
    startFromCalendarToolTip.addToolTipListener(new CalendarToolTip.ToolTipListener()
    {
      @Override
      public void toolTipCreated()
      {
      }

      @Override
      public void toolTipHidden(boolean changed)
      {
        if (changed)
        {
          // The listener ignores its event argument, so null is passed. A date picked in the
          // calendar tool tip is saved and reported just like a direct edit, while closing it
          // without a change does nothing.
          defaultSelectionListener.widgetSelected(null);
        }
      }
    });

    startFromCalendarImgLbl.addMouseListener(new MouseListener()
    {
      @Override
      public void mouseUp(MouseEvent e)
      {
        // The tool tip opens on mouse release, at the click position within the label.
        startFromCalendarToolTip.show(new Point(e.x, e.y));
      }

      @Override
      public void mouseDown(MouseEvent e)
      {
        // nothing
      }

      @Override
      public void mouseDoubleClick(MouseEvent e)
      {
        // nothing
      }
    });

    startUntilCheckButton = toolkit.createButton(startValidityGroup, "Until", SWT.CHECK);
    startUntilCheckButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        updateValidityWidgetsEnablement();
        saveValidityPeriodChanges();
        setModified();
      }
    });
    startUntilTimeWidget = new DateTime(startValidityGroup, SWT.TIME | SWT.SHORT);
    toolkit.adapt(startUntilTimeWidget);
    GridData startUntilLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    startUntilTimeWidget.setLayoutData(startUntilLayoutData);
    startUntilTimeWidget.addSelectionListener(defaultSelectionListener);

    startUntilDateWidget = new DateTime(startValidityGroup, SWT.DATE);
    toolkit.adapt(startUntilDateWidget);
    startUntilLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    startUntilDateWidget.setLayoutData(startUntilLayoutData);
    startUntilDateWidget.addSelectionListener(defaultSelectionListener);

    startUntilCalendarImgLbl = toolkit.createLabel(startValidityGroup, "", SWT.NONE);
    Image startUntilImage = MiscImages.getImage("calendar.png");
    startUntilCalendarImgLbl.setImage(startUntilImage);

    startUntilCalendarToolTip = new CalendarToolTip(startUntilCalendarImgLbl, startUntilDateWidget);
    startUntilCalendarToolTip.setShift(new Point(-5, -5));
    startUntilCalendarToolTip.setHideOnMouseDown(false);
    startUntilCalendarToolTip.addToolTipListener(new CalendarToolTip.ToolTipListener()
    {
      @Override
      public void toolTipCreated()
      {
      }

      @Override
      public void toolTipHidden(boolean changed)
      {
        if (changed)
        {
          defaultSelectionListener.widgetSelected(null);
        }
      }
    });

    startUntilCalendarImgLbl.addMouseListener(new MouseListener()
    {
      @Override
      public void mouseUp(MouseEvent e)
      {
        startUntilCalendarToolTip.show(new Point(e.x, e.y));
      }

      @Override
      public void mouseDown(MouseEvent e)
      {
        // nothing
      }

      @Override
      public void mouseDoubleClick(MouseEvent e)
      {
        // nothing
      }
    });

    Group completionValidityGroup = toolkit.createGroup(validitySectionClient, "Completion Validity");
    GridLayout completionValidityLayout = new GridLayout(4, false);
    completionValidityGroup.setLayout(completionValidityLayout);
    completionValidityGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

    completionFromCheckButton = toolkit.createButton(completionValidityGroup, "From", SWT.CHECK);
    completionFromCheckButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        updateValidityWidgetsEnablement();
        saveValidityPeriodChanges();
        setModified();
      }
    });
    completionFromTimeWidget = new DateTime(completionValidityGroup, SWT.TIME | SWT.SHORT);
    toolkit.adapt(completionFromTimeWidget);
    GridData completionFromLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    completionFromTimeWidget.setLayoutData(completionFromLayoutData);
    completionFromTimeWidget.addSelectionListener(defaultSelectionListener);

    completionFromDateWidget = new DateTime(completionValidityGroup, SWT.DATE);
    toolkit.adapt(completionFromDateWidget);
    completionFromLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    completionFromDateWidget.setLayoutData(completionFromLayoutData);
    completionFromDateWidget.addSelectionListener(defaultSelectionListener);

    completionFromCalendarImgLbl = toolkit.createLabel(completionValidityGroup, "", SWT.NONE);
    Image completionFromImage = MiscImages.getImage("calendar.png");
    completionFromCalendarImgLbl.setImage(completionFromImage);

    completionFromCalendarToolTip = new CalendarToolTip(completionFromCalendarImgLbl, completionFromDateWidget);
    completionFromCalendarToolTip.setShift(new Point(-5, -5));
    completionFromCalendarToolTip.setHideOnMouseDown(false);
    completionFromCalendarToolTip.addToolTipListener(new CalendarToolTip.ToolTipListener()
    {
      @Override
      public void toolTipCreated()
      {
      }

      @Override
      public void toolTipHidden(boolean changed)
      {
        if (changed)
        {
          defaultSelectionListener.widgetSelected(null);
        }
      }
    });

    completionUntilCheckButton = toolkit.createButton(completionValidityGroup, "Until", SWT.CHECK);
    completionUntilCheckButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        updateValidityWidgetsEnablement();
        saveValidityPeriodChanges();
        setModified();
      }
    });
    completionUntilTimeWidget = new DateTime(completionValidityGroup, SWT.TIME | SWT.SHORT);
    toolkit.adapt(completionUntilTimeWidget);
    GridData completionUntilLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    completionUntilTimeWidget.setLayoutData(completionUntilLayoutData);
    completionUntilTimeWidget.addSelectionListener(defaultSelectionListener);

    completionUntilDateWidget = new DateTime(completionValidityGroup, SWT.DATE);
    toolkit.adapt(completionUntilDateWidget);
    completionUntilLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    completionUntilDateWidget.setLayoutData(completionUntilLayoutData);
    completionUntilDateWidget.addSelectionListener(defaultSelectionListener);

    completionUntilCalendarImgLbl = toolkit.createLabel(completionValidityGroup, "", SWT.NONE);
    Image completionUntilImage = MiscImages.getImage("calendar.png");
    completionUntilCalendarImgLbl.setImage(completionUntilImage);

    completionUntilCalendarToolTip = new CalendarToolTip(completionUntilCalendarImgLbl, completionUntilDateWidget);
    completionUntilCalendarToolTip.setShift(new Point(-5, -5));
    completionUntilCalendarToolTip.setHideOnMouseDown(false);
    completionUntilCalendarToolTip.addToolTipListener(new CalendarToolTip.ToolTipListener()
    {
      @Override
      public void toolTipCreated()
      {
      }

      @Override
      public void toolTipHidden(boolean changed)
      {
        if (changed)
        {
          defaultSelectionListener.widgetSelected(null);
        }
      }
    });

    // All check boxes start unchecked, so every time, date and calendar control starts disabled
    // until setDataToWidgets runs or the user checks a box.
    updateValidityWidgetsEnablement();
  }

  protected void setModified()
  {
    // Until a listener is registered, edits still update the public period fields, but nobody is
    // told.
    if (listener != null)
    {
      // notify the listener with a synthetic modify event originating from the calendar image label
      Event e = new Event();
      // The event always names the start "From" calendar label as its source, whichever control
      // changed, so a listener cannot tell from it which bound was edited.
      e.widget = startFromCalendarImgLbl;
      listener.modifyText(new ModifyEvent(e));
    }
  }

  /**
   * Register a {@link ModifyListener} for this widget
   *
   * @param modifyListener The {@link ModifyListener} to register.
   */
  public void setModifyListener(ModifyListener modifyListener)
  {
    // Only one listener is kept. A later call replaces the previous one, and null stops
    // notifications.
    this.listener = modifyListener;
  }

  /**
   * according to state of checkboxes enable widgets for editing validity period
   */
  private void updateValidityWidgetsEnablement()
  {

    boolean startFromEnabled = startFromCheckButton.getSelection();
    startFromTimeWidget.setEnabled(startFromEnabled);
    startFromDateWidget.setEnabled(startFromEnabled);
    startFromCalendarImgLbl.setEnabled(startFromEnabled);
    // The tool tip is switched on and off together with the time and date widgets of its bound.
    if (startFromEnabled)
    {
      startFromCalendarToolTip.activate();
    }
    else
    {
      startFromCalendarToolTip.deactivate();
    }

    boolean startUntilEnabled = startUntilCheckButton.getSelection();
    startUntilTimeWidget.setEnabled(startUntilEnabled);
    startUntilDateWidget.setEnabled(startUntilEnabled);
    startUntilCalendarImgLbl.setEnabled(startUntilEnabled);
    if (startUntilEnabled)
    {
      startUntilCalendarToolTip.activate();
    }
    else
    {
      startUntilCalendarToolTip.deactivate();
    }

    boolean completionFromEnabled = completionFromCheckButton.getSelection();
    completionFromTimeWidget.setEnabled(completionFromEnabled);
    completionFromDateWidget.setEnabled(completionFromEnabled);
    completionFromCalendarImgLbl.setEnabled(completionFromEnabled);
    if (completionFromEnabled)
    {
      completionFromCalendarToolTip.activate();
    }
    else
    {
      completionFromCalendarToolTip.deactivate();
    }

    boolean completionUntilEnabled = completionUntilCheckButton.getSelection();
    completionUntilTimeWidget.setEnabled(completionUntilEnabled);
    completionUntilDateWidget.setEnabled(completionUntilEnabled);
    completionUntilCalendarImgLbl.setEnabled(completionUntilEnabled);
    if (completionUntilEnabled)
    {
      completionUntilCalendarToolTip.activate();
    }
    else
    {
      completionUntilCalendarToolTip.deactivate();
    }
  }

  /** Writes the values of the widgets back into the start and completion validity periods. */
  private void saveValidityPeriodChanges()
  {

    // set data from widget back into model
    if (!startFromCheckButton.getSelection() && !startUntilCheckButton.getSelection())
    {
      // With both boxes unchecked no start period exists; null stands for no start validity.
      startValidityPeriod = null;
    }
    else
    {
      if (startValidityPeriod == null)
      {
        // The period is created only when a box is first checked, and is then reused on later
        // saves.
        startValidityPeriod = ModelViewer.createNew(ValidityPeriod.class);
      }

      // Set on every save, whether the period was just created or is being reused.
      startValidityPeriod.setReferencePoint(TimeModelConstants.ReferencePoint.START);

      if (startFromCheckButton.getSelection())
      {
        // calculate timeInMillis from most current values from selected widget
        CalendarElement from = ModelViewer.createNew(CalendarElement.class);
        // The value is built up from zero: the date first, then hours and minutes with seconds
        // fixed at 0, since the short time widget has no seconds. For example, 14:30 on the chosen
        // day yields that day at 14:30:00.
        long timeInMillis = 0L;
        timeInMillis = CalendarTools.setDateInMillis(0L, startFromDateWidget.getYear(), startFromDateWidget.getMonth(),
            startFromDateWidget.getDay());
        timeInMillis = CalendarTools.setTimeInMillis(timeInMillis, startFromTimeWidget.getHours(),
            startFromTimeWidget.getMinutes(), 0);
        from.setTimeInMillis(timeInMillis);
        // A new CalendarElement is built on every save rather than changing the one the period
        // already holds.
        startValidityPeriod.setValidFrom(from);
      }
      else
      {
        startValidityPeriod.setValidFrom(null);
      }

      if (startUntilCheckButton.getSelection())
      {
        // calculate timeInMillis from most current values from selected widget
        CalendarElement until = ModelViewer.createNew(CalendarElement.class);
        long timeInMillis = 0L;
        timeInMillis = CalendarTools.setDateInMillis(0L, startUntilDateWidget.getYear(), startUntilDateWidget.getMonth(),
            startUntilDateWidget.getDay());
        timeInMillis = CalendarTools.setTimeInMillis(timeInMillis, startUntilTimeWidget.getHours(),
            startUntilTimeWidget.getMinutes(), 0);

        until.setTimeInMillis(timeInMillis);
        startValidityPeriod.setValidUntil(until);
      }
      else
      {
        startValidityPeriod.setValidUntil(null);
      }
    }

    // With both completion boxes unchecked no completion period exists; null stands for no
    // completion validity.
    if (!completionFromCheckButton.getSelection() && !completionUntilCheckButton.getSelection())
    {
      completionValidityPeriod = null;
    }
    else
    {
      if (completionValidityPeriod == null)
      {
        completionValidityPeriod = ModelViewer.createNew(ValidityPeriod.class);
      }
      if (completionFromCheckButton.getSelection())
      {
        // The enclosing branch runs only when at least one completion box is checked, so one of
        // the two assignments always sets the reference point to COMPLETION.
        completionValidityPeriod.setReferencePoint(TimeModelConstants.ReferencePoint.COMPLETION);

        // calculate timeInMillis from most current values from selected widget
        CalendarElement from = ModelViewer.createNew(CalendarElement.class);
        long timeInMillis = 0L;
        timeInMillis = CalendarTools.setDateInMillis(0L, completionFromDateWidget.getYear(), completionFromDateWidget.getMonth(), completionFromDateWidget.getDay());
        timeInMillis = CalendarTools.setTimeInMillis(timeInMillis, completionFromTimeWidget.getHours(), completionFromTimeWidget.getMinutes(), 0);
        from.setTimeInMillis(timeInMillis);
        completionValidityPeriod.setValidFrom(from);
      }
      else
      {
        completionValidityPeriod.setValidFrom(null);
      }

      if (completionUntilCheckButton.getSelection())
      {
        completionValidityPeriod.setReferencePoint(TimeModelConstants.ReferencePoint.COMPLETION);

        // calculate timeInMillis from most current values from selected widget
        CalendarElement until = ModelViewer.createNew(CalendarElement.class);
        long timeInMillis = 0L;
        timeInMillis = CalendarTools.setDateInMillis(0L, completionUntilDateWidget.getYear(), completionUntilDateWidget.getMonth(), completionUntilDateWidget.getDay());
        timeInMillis = CalendarTools.setTimeInMillis(timeInMillis, completionUntilTimeWidget.getHours(), completionUntilTimeWidget.getMinutes(), 0);
        until.setTimeInMillis(timeInMillis);
        completionValidityPeriod.setValidUntil(until);
      }
      else
      {
        completionValidityPeriod.setValidUntil(null);
      }
    }

  }

  /** Shows the current start and completion validity periods in the widgets. */
  void setDataToWidgets()
  {

    // update start validity
    if (startValidityPeriod == null)
    {
      startFromCheckButton.setSelection(false);
      startUntilCheckButton.setSelection(false);
    }
    else
    {

      // Only a bound that is present ticks its box and fills its widgets.
      CalendarElement validFrom = startValidityPeriod.getValidFrom();
      if (validFrom != null)
      {
        startFromCheckButton.setSelection(true);
        long timeInMillis = validFrom.getTimeInMillis();
        // Calendar.getInstance uses the default time zone, so the stored milliseconds are shown as
        // local wall-clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        // HOUR_OF_DAY gives 0 to 23, the range the time widget uses, so no AM/PM conversion is
        // needed.
        startFromTimeWidget.setHours(calendar.get(Calendar.HOUR_OF_DAY));
        startFromTimeWidget.setMinutes(calendar.get(Calendar.MINUTE));

        // Both Calendar.MONTH and the SWT date widget count months from zero, so March is 2 on
        // both sides and no offset is applied.
        startFromDateWidget.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

      }
      else
      {
        startFromCheckButton.setSelection(false);
      }
      // The until bound is read independently of the from bound, so a period with only an end
      // still fills the until row.
      CalendarElement validUntil = startValidityPeriod.getValidUntil();
      if (validUntil != null)
      {
        startUntilCheckButton.setSelection(true);
        long timeInMillis = validUntil.getTimeInMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        startUntilTimeWidget.setHours(calendar.get(Calendar.HOUR_OF_DAY));
        startUntilTimeWidget.setMinutes(calendar.get(Calendar.MINUTE));

        startUntilDateWidget.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
      }
      else
      {
        startUntilCheckButton.setSelection(false);
      }
    }

    // update completion validity
    if (completionValidityPeriod == null)
    {
      completionFromCheckButton.setSelection(false);
      completionUntilCheckButton.setSelection(false);
    }
    else
    {

      CalendarElement validFrom = completionValidityPeriod.getValidFrom();
      if (validFrom != null)
      {
        completionFromCheckButton.setSelection(true);
        long timeInMillis = validFrom.getTimeInMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        completionFromTimeWidget.setHours(calendar.get(Calendar.HOUR_OF_DAY));
        completionFromTimeWidget.setMinutes(calendar.get(Calendar.MINUTE));

        completionFromDateWidget.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
      }
      else
      {
        completionFromCheckButton.setSelection(false);
      }
      // As with the start period, each completion bound is shown only when the period holds it.
      CalendarElement validUntil = completionValidityPeriod.getValidUntil();
      if (validUntil != null)
      {
        completionUntilCheckButton.setSelection(true);
        long timeInMillis = validUntil.getTimeInMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        completionUntilTimeWidget.setHours(calendar.get(Calendar.HOUR_OF_DAY));
        completionUntilTimeWidget.setMinutes(calendar.get(Calendar.MINUTE));

        completionUntilDateWidget.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

      }
      else
      {
        completionUntilCheckButton.setSelection(false);
      }
    }

    // Setting a check button's selection in code fires no selection event, so the enable state is
    // refreshed here explicitly. For the same reason, loading the widgets neither saves nor
    // notifies the listener.
    updateValidityWidgetsEnablement();
  }


}
