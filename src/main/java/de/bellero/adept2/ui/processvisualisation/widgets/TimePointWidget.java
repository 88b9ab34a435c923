package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.ui.util.CalendarToolTip.ToolTipListener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Ein Widget, welches die Anzeige eines TimePoints übernimmt
 */
public class TimePointWidget extends Composite implements MouseListener
{
	/**
	 * Ein TimePointModifyListener um relevate Informationen über Änderungen in der TimePointWidget zu bekommen
	 */
	public interface TimePointModifyListener
	{
		/**
		 * Wird aufgerufen, wenn sich der TimePoint geändert hat
		 *
		 * @param source TimePointWidget, deren TimePoint geändert wurde
		 * @param newTimePoint Neuer TimePoint
		 */
		void modifyTimePoint(TimePointWidget source, TimePoint newTimePoint);
	}

	private final FormToolkit toolkit;

	Label timePointLabel;

	TimePoint timePoint;

	TimePointSpinnerWidget overlayComposite;

	private ToolTipListener toolTipListener;

	private String title;

	private Set<TimePointModifyListener> listeners = new HashSet<>();

	private Label titleLabel;

	/**
	 * Konstruktor für die TimePointWidget
	 *
	 * @param parent Parent Composite, in welchem diese TimePointWidget dargestellt werden soll
	 * @param style Style Bit
	 * @param title Übergebener Name des TimePoints
	 * @param toolkit Toolkit
	 */
	public TimePointWidget(Composite parent, int style, String title, FormToolkit toolkit)
	{
		super(parent, style);
		this.title = title;
		this.toolkit = toolkit;
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		this.setLayout(layout);
		this.createContent(this);
	}

	/**
	 * Setzt den Titel
	 *
	 * @param title Titel
	 */
	public void setTitle(String title)
	{
		this.title = title;
		this.titleLabel.setText(title);
	}

	/**
	 * Erstellt den Inhalt der TimePointWidget
	 *
	 * @param parent Composite für die Darstellung der TimePointWidget zuständig
	 */
	protected void createContent(Composite parent)
	{
		this.titleLabel = this.createLabel(parent, this.title);
		GridData labelLayoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelLayoutData.widthHint = 150;
		this.titleLabel.setLayoutData(labelLayoutData);

		// This is the same text that setTimePoint shows for a null point.
		this.timePointLabel = this.createLabel(parent, "not set");
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.minimumWidth = 100;
		this.timePointLabel.setLayoutData(layoutData);
		this.timePointLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				// Releasing the mouse on the value label opens the editing popup.
				setOverlayCompositeVisible(true);
			}
		});

		// The popup's shell is the label's shell.
		this.overlayComposite = new TimePointSpinnerWidget(this.timePointLabel, SWT.NONE);

		this.toolTipListener = new ToolTipListener()
		{
			@Override
			public void toolTipHidden(boolean changed)
			{
				// A popup closed without edits leaves the value and listeners untouched.
				if (changed)
				{
					TimePointWidget.this.updateValue(TimePointWidget.this.overlayComposite.getTimePoint());
				}
			}

			@Override
			public void toolTipCreated()
			{
				// not used!
			}

		};
		this.overlayComposite.addToolTipListener(this.toolTipListener);
	}

	private Label createLabel(Composite parent, String text)
	{
		// The toolkit is optional. Without it, plain SWT labels are created.
		if (this.toolkit != null)
		{
			return this.toolkit.createLabel(parent, text);
		}
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(text);
		return lbl;
	}

	/**
	 * Setzt sichtbarkeit der Compoeite
	 *
	 * @param visible sichtbarkeit
	 */
	protected void setOverlayCompositeVisible(boolean visible)
	{
		if (visible)
		{
			// The popup must be opened first, because its spinners are created on open and
			// setTimePoint needs them.
			this.overlayComposite.open();
			this.overlayComposite.setTimePoint(this.timePoint);
		}
		else
		{
			this.overlayComposite.close();
		}
	}

	/**
	 * Bestätigt die änderung des TimePoints
	 */
	public void commit()
	{
		// Closing the popup triggers toolTipHidden, which applies the edited value if it changed.
		this.setOverlayCompositeVisible(false);
	}

	void updateValue(final TimePoint newTimePoint)
	{
		// A null point always passes, even when the current one is null too, so a repeated clear
		// still notifies listeners.
		if (newTimePoint == null || !newTimePoint.equals(this.timePoint))
		{
			this.setTimePoint(newTimePoint);
			// The label is updated right away. Listeners are notified later on the UI thread,
			// after the popup close has finished.
			this.getParent().getDisplay().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					TimePointWidget.this.notifyListeners(TimePointWidget.this, newTimePoint);
				}
			});
		}
	}

	/**
	 * Wird aufgerufen wenn der Listener benachrichtigt werden müssen
	 *
	 * @param source TimePointWidget die den Listener benachrichtigt
	 * @param newTimePoint Neuer TimePoint nachdem der Listener informiert werden soll
	 */
	protected void notifyListeners(TimePointWidget source, TimePoint newTimePoint)
	{
		TimePointModifyListener[] current;
		synchronized (this.listeners)
		{
			current = this.listeners.toArray(new TimePointModifyListener[this.listeners.size()]);
		}
		for (TimePointModifyListener l : current)
		{
			l.modifyTimePoint(source, newTimePoint);
		}
	}

	/**
	 * Fügt einen Listener hinzu
	 *
	 * @param listener Zu hinzufügender listener
	 */
	public void addModifyListener(TimePointModifyListener listener)
	{
		synchronized (this.listeners)
		{
			this.listeners.add(listener);
		}
	}

	/**
	 * Setzt einen TimePoint
	 *
	 * @param timePoint TimePoint
	 */
	public void setTimePoint(TimePoint timePoint)
	{
		// The value is stored even when the label is already disposed. Only the display update is
		// skipped.
		this.timePoint = timePoint;
		if (this.timePointLabel.isDisposed())
		{
			return;
		}
		if (timePoint != null)
		{
			this.timePointLabel.setText(TimeModelTools.convertToString(timePoint));
		}
		else
		{
			this.timePointLabel.setText("not set");
		}
		// The new text can change width, so the parent is laid out again.
		this.timePointLabel.getParent().layout();
	}

	/**
	 * Gibt den TimePoint zurück
	 *
	 * @return TimePoint
	 */
	public TimePoint getTimePoint()
	{
		return this.timePoint;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		// not used!
	}

	@Override
	public void mouseDown(MouseEvent e)
	{
		// not used!
	}

	@Override
	public void mouseUp(MouseEvent e)
	{
		this.setOverlayCompositeVisible(false);
	}
}
