/*
 * Shows a resizable, filterable table of identifiers with name and description columns, and keeps
 * the field read by getIdentifier in step with what the user picks. The constructor copies the
 * given identifiers into a private list. createDialogArea may append a "<not set>" placeholder to
 * that list and preselects the entry whose ID matches the given ID, or else the first entry. After
 * that, selection changes, double clicks and the optional add button all update the same
 * identifier field. The OK button is enabled only while the table has a selection. Callers pass a
 * create handler, or null to hide the add button.
 */
package de.bellero.adept2.ui.dialogues;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Selection dialog for identifier.
 */
public class SelectIdentifierDialogue extends Dialog {

	// Add new identifiers?
	final CreateNewIdentifierHandler actionOnCreateNew;

	/**
	 * Called each time the add button is pressed. Returning null adds nothing. Any exception is
	 * reported through StatusTools, and the list is left unchanged.
	 */
	public interface CreateNewIdentifierHandler {
		Identifier createNewIdentifier() throws Exception;
	}

	// The filter factory.
	final FilterFactory filterFactory;

	// The selected identifier.
	Identifier identifier;

	// The ID of the selected identifier.
	private UUID identifierID;

	// Enable the "<not set>" entry ?
	private boolean enableNoneEntry;

	// The log in session.
	final SessionToken session;

	// The activity manager plug-in ID
	String pluginID;

	// List of identifiers.
	List<Identifier> identifiers;

	/**
	 * The collection is copied into a new LinkedList, so appending the placeholder or new
	 * identifiers never changes the caller's collection. identifierID may match no entry, in which
	 * case the first entry is preselected.
	 */
	public SelectIdentifierDialogue(SessionToken session, Shell parentShell, String pluginID,
			Collection<Identifier> identifiers, FilterFactory filterFactory, UUID identifierID, boolean enableNoneEntry,
			CreateNewIdentifierHandler actionOnCreateNew) {
		super(parentShell);
		setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.actionOnCreateNew = actionOnCreateNew;
		this.session = session;
		this.pluginID = pluginID;
		this.filterFactory = filterFactory;
		this.identifierID = identifierID;
		this.enableNoneEntry = enableNoneEntry;
		this.identifiers = new LinkedList<Identifier>(identifiers);
	}

	/**
	 * Filterable list of identifiers with a name and a description column.
	 */
	public class IdentifierListUIComponent extends FilteredListUIComponent {

		public static final String COL_IDENTIFIER_NAME = "name";
		public static final String COL_IDENTIFIER_DESCRIPTION = "description";

		public IdentifierListUIComponent(Composite parent, FilterFactory filterFactory) {
			super(Table.class, parent, SWT.FULL_SELECTION | SWT.BORDER,
					new IdentifierQuickSearchProvider(filterFactory));
			initColumns(null, null, COL_IDENTIFIER_NAME, true);
		}

		@Override
		protected void registerColumns() {
			super.registerColumns();

			// Both label providers cast each element to Identifier, so the viewer input must hold
			// only Identifier objects, as the list passed to setInput does.
			registerColumn(COL_IDENTIFIER_NAME, "Name", SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {
					return ((Identifier) element).getName();
				}
			}, null);

			registerColumn(COL_IDENTIFIER_DESCRIPTION, "Description", SWT.LEFT, new ColumnData(1.0f),
					new ColumnLabelProvider() {

						@Override
						public String getText(Object element) {
							return ((Identifier) element).getDescription();
						}
					}, null);
		}
	}

	/**
	 * Quick search provider filtering identifiers by name or description.
	 */
	protected class IdentifierQuickSearchProvider implements FilterProvider {

		private final FilterFactory filterFac;
		private final Attribute nameAttribute;
		private final Attribute descriptionAttribute;

		public IdentifierQuickSearchProvider(FilterFactory filterFactory) {
			this.filterFac = filterFactory;
			// create attributes
			AttributeFactory afTempl = filterFactory.createAttributeFactory(Identifier.class);
			this.nameAttribute = afTempl.selectAttribute("getName");
			this.descriptionAttribute = afTempl.selectAttribute("getDescription");
		}

		@Override
		public ViewerFilter getFilter(final String searchString, final String searchKey) {

			// Builds one pattern for both LIKE comparisons by putting an asterisk on each side of
			// the search text. For example, "ord" gives "*ord*".
			StringBuilder filter = new StringBuilder("*");
			filter.append(searchString);
			filter.append("*");

			Filter nameFilter = filterFac.createComparisonFilter(this.nameAttribute, ComparisonOperator.LIKE,
					filter.toString());
			Filter descriptionFilter = filterFac.createComparisonFilter(this.descriptionAttribute, ComparisonOperator.LIKE,
					filter.toString());

			// The or-filter keeps an identifier if its name or its description matches the
			// pattern.
			Filter searchFilter = filterFac.createOrFilter(nameFilter, descriptionFilter);

			return new AdeptFilterWrapper(searchFilter);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Select parameter identifier");

		Composite container = new Composite(parent, SWT.NONE);
		// One column, so the table and the optional add button stack vertically.
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.horizontalSpacing = 10;
		containerLayout.verticalSpacing = 7;
		container.setLayout(containerLayout);

		GridData layout = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(layout);

		final IdentifierListUIComponent viewer = new IdentifierListUIComponent(container, filterFactory);
		final Table columnControl = (Table) viewer.getColumnControl();
		columnControl.setLinesVisible(true);
		columnControl.setHeaderVisible(true);

		// Add entry for "<not set>", if required
		if (enableNoneEntry) {
			// The placeholder goes at the end of the list. It reports
			// ProcessConstants.IDENTIFIER_NOT_SET as its ID, so a caller can tell from
			// getIdentifier that "<not set>" was chosen. Its setters do nothing and its attribute
			// and plugin getters return null or 0.
			identifiers.add(new Identifier() {

				private static final long serialVersionUID = 3707072924098856398L;

				@Override
				public String getDescription() {
					return "";
				}

				@Override
				public UUID getID() {
					return ProcessConstants.IDENTIFIER_NOT_SET;
				}

				@Override
				public String getName() {
					return "<not set>";
				}

				@Override
				public void setDescription(String description) {
				}

				@Override
				public void setName(String name) {
				}

				@Override
				public String getUserAttributeValue(String attributeName) {
					return null;
				}

				@Override
				public Map<String, String> getUserAttributes() {
					return null;
				}

				@Override
				public void removeUserAttributeValue(String attributeName) {

				}

				@Override
				public void setUserAttributeValue(String attributeName, String attributeValue) {

				}

				@Override
				public long getRevision() {
					return 0;
				}

				@Override
				public State getState() {
					return null;
				}

				@Override
				public PluginData getPluginData(String pluginID) {
					return null;
				}

				@Override
				public Map<String, PluginData> getPluginDatas() {
					return null;
				}

				@Override
				public Map<String, Set<String>> getSupportedPlugins() {
					return null;
				}
			});
		}

		// The input must be set before the selection loop below, because a selection can only show
		// elements the viewer already holds.
		viewer.setInput(this.identifiers);

		// Select current identifier
		for (Identifier identifier : this.identifiers) {
			// Compares by ID rather than by object. For example, with enableNoneEntry set and
			// identifierID equal to IDENTIFIER_NOT_SET, the placeholder is preselected. The field
			// is assigned directly here because the selection listener is not registered yet.
			if (identifier.getID().equals(identifierID)) {
				viewer.getColumnViewer().setSelection(new StructuredSelection(identifier));
				this.identifier = identifier;
				break;
			}
		}

		layout = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred size of the table, in pixels. The dialog starts at roughly this size and can
		// still be resized.
		layout.widthHint = 360;
		layout.heightHint = 300;
		viewer.getControl().setLayoutData(layout);

		// Packing runs after the input is set, so each column fits its current content.
		packTableColumns(columnControl);

		// if table still has no selection, we use the first one.
		if (viewer.getColumnViewer().getSelection().isEmpty() && identifiers.size() > 0) {
			viewer.getColumnViewer().setSelection(new StructuredSelection(identifiers.get(0)));
			this.identifier = identifiers.get(0);
		}

		// Registered only after the initial selections, so it first fires on user or add-button
		// changes. By then JFace has created the button bar, which enableButton needs. An empty
		// selection disables OK.
		viewer.getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				StructuredSelection sel = (StructuredSelection) event.getSelection();

				if (!sel.isEmpty()) {
					SelectIdentifierDialogue.this.identifier = (Identifier) sel.getFirstElement();
					// enable OK button
					SelectIdentifierDialogue.this.enableButton(IDialogConstants.OK_ID, true);
				} else {
					// disable ok button
					SelectIdentifierDialogue.this.enableButton(IDialogConstants.OK_ID, false);
				}

			}
		});

		// A double click acts like selecting and pressing OK: it stores the first selected
		// element, sets the OK return code and closes the dialog.
		viewer.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {

				StructuredSelection sel = (StructuredSelection) event.getSelection();
				SelectIdentifierDialogue.this.identifier = (Identifier) sel.getFirstElement();
				SelectIdentifierDialogue.this.setReturnCode(IDialogConstants.OK_ID);
				SelectIdentifierDialogue.this.close();
			}
		});

		// The add button exists only when a create handler was given.
		if (this.actionOnCreateNew != null) {
			Button btnAdd = new Button(container, SWT.FLAT);
			btnAdd.setText("&Add new Identifier");
			layout = new GridData(SWT.RIGHT, SWT.BEGINNING, false, false);
			layout.verticalIndent = 10;
			btnAdd.setLayoutData(layout);
			btnAdd.addSelectionListener(new SelectionListener() {

				// Pressing Enter on the button behaves the same as clicking it.
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				@Override
				public void widgetSelected(SelectionEvent e) {

					Identifier newIdentifier;

					try {
						// On failure the error is reported and the method returns, so neither the
						// list nor the selection changes.
						newIdentifier = SelectIdentifierDialogue.this.actionOnCreateNew.createNewIdentifier();
					} catch (Exception exp) {
						StatusTools.handleErrorStatus(pluginID,
								"Problems occurred while creating a new identifier in the activity repository.", exp);
						return;
					}

					if (newIdentifier != null) {
						// The new identifier is added to the list backing the viewer, and then the
						// viewer is refreshed so the row shows. The selection change also fires
						// the listener above, which enables OK.
						SelectIdentifierDialogue.this.identifiers.add(newIdentifier);
						viewer.getColumnViewer().refresh();
						viewer.getColumnViewer().setSelection(new StructuredSelection(newIdentifier));
						// Repacked because the new row may be wider than the existing ones.
						packTableColumns(columnControl);
						SelectIdentifierDialogue.this.identifier = newIdentifier;
					}
				}
			});
		}

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is the default, so pressing Enter in the table does not press OK.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Disables/Enables the button with the given <code>buttonID</code> depending
	 * on the value of <code>enable</code>.
	 * 
	 * @param enable
	 */
	public void enableButton(int buttonID, boolean enable) {

		// getButton finds the button only once the button bar exists, so this must be called after
		// the dialog's buttons have been created.
		Button btn = getButton(buttonID);
		btn.setEnabled(enable);
	}

	/**
	 * Returns the selected identifier.
	 */
	public Identifier getIdentifier() {
		// Holds the last selected entry even if the dialog was cancelled, so callers should check
		// the return code of open. It can be the placeholder or null.
		return this.identifier;
	}

	/**
	 * Pack the columns of the given table.
	 * 
	 * @param table
	 */
	void packTableColumns(Table table) {
		// Resizes every column to fit its header and cell content.
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();
		}
	}
}
