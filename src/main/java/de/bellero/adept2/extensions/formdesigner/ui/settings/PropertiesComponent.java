/*
 * Shows the editable properties of the form model node chosen in the designer as a scrollable
 * stack of collapsible two-column tables, one per node that has properties. setCurrentNode clears
 * the stack, registers a change listener on the node and calls fillTableRecursively, which walks
 * the node and its eligible child property nodes depth-first and asks generatePropertyTable for
 * each table. A row pairs a property name with an edit component; some names get drop-downs bound
 * to query, subtable or subtable-column containers, or a text field with a translations button,
 * and extra rows open editor windows. The query and subtable containers are kept in fields so that
 * updateQueryList and updateSubtableList can refill them later.
 */
package de.bellero.adept2.extensions.formdesigner.ui.settings;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.dataset.Query;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBQuery;
import de.bellero.adept2.extensions.formdesigner.model.factory.PropertyFieldFactory;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsSubtable;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsTextBox;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.AbstractPropertyNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.JavaScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.LocalisedTextProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.PropertyEditFieldControl;
import de.bellero.adept2.extensions.formdesigner.model.properties.ScriptsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.SupportedLocalisationsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.VBScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DataSetProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableViewProperties;
import de.bellero.adept2.extensions.formdesigner.model.subtable.Subtable;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableColumn;
import de.bellero.adept2.extensions.formdesigner.ui.base.CollapsibleComponent;
import de.bellero.adept2.extensions.formdesigner.ui.base.CollapsibleComponentGroup;
import de.bellero.adept2.extensions.formdesigner.ui.windows.LocalisedTextEditor;
import de.bellero.adept2.extensions.formdesigner.ui.windows.LocalisedTextListEditor;
import de.bellero.adept2.extensions.formdesigner.ui.windows.ScriptEventActionWindow;
import de.bellero.adept2.extensions.formdesigner.ui.windows.SubtableColumnEditorWindow;
import de.bellero.adept2.extensions.formdesigner.ui.windows.SupportedLocalisationsWindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;

public class PropertiesComponent extends CustomComponent
{
	private VerticalLayout rootLayout;
	/**
	 * Holds one collapsible section per generated table; every rebuild empties it first so
	 * sections are not duplicated.
	 */
	private CollapsibleComponentGroup ccGroup;
	private Panel contentPanel;
	/**
	 * Compared against by the change listeners registered in setCurrentNode, so only the listener
	 * of the node shown now rebuilds the tables.
	 */
	private AbstractWorksheetNode currentNode;
	/**
	 * Container behind the most recently built "databasequery" select; each new table with such a
	 * row replaces it, and it stays null until one is built.
	 */
	private BeanItemContainer<Query> querySelectDataSource;
	/**
	 * Container behind the most recently built "subtable" select, replaced and null under the same
	 * rules as the query container.
	 */
	private BeanItemContainer<Subtable> subtableSelectDataSource;

	/**
	 * Creates an instance of this class
	 */
	public PropertiesComponent()
	{
		setSizeFull();
		rootLayout = new VerticalLayout();
		rootLayout.setSizeFull();
		rootLayout.setSpacing(true);
		rootLayout.setMargin(false);
		// buildContentPanel runs as the argument here and assigns contentPanel, so the field is
		// set before the next line gives it the expand ratio.
		rootLayout.addComponent(buildContentPanel());
		rootLayout.setExpandRatio(contentPanel, 1);
		setCompositionRoot(rootLayout);
	}

	private Panel buildContentPanel()
	{
		ccGroup = new CollapsibleComponentGroup();
		ccGroup.getMainLayout().setSpacing(false);
		ccGroup.setWidth(100, UNITS_PERCENTAGE);
		// An undefined height lets the group grow with its tables inside the full-size panel
		// instead of being squeezed to the panel's height.
		ccGroup.setHeight("-1px");
		contentPanel = new Panel();
		contentPanel.setSizeFull();
		contentPanel.setContent(ccGroup);
		return contentPanel;
	}

	/**
	 * @return the form model node where the property is being edited
	 */
	public AbstractWorksheetNode getCurrentNode()
	{
		return currentNode;
	}

	/**
	 * Sets the model of currently displayed properties
	 * 
	 * @param currentNode
	 *          - the property container that should be displayed
	 */
	public void setCurrentNode(AbstractWorksheetNode currentNode)
	{
		this.currentNode = currentNode;
		// The old sections are removed even when null is passed, so a null node leaves the
		// component empty.
		ccGroup.removeAllComponents();
		if (currentNode != null)
		{
			// The listener only rebuilds while the node it was registered on is still the current
			// node.
			currentNode.addChangeListener(new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					// do not update on every property change
					if (evt.getSource() instanceof WorksheetProperty || evt.getSource() instanceof SubtableViewProperties
							|| getCurrentNode() != currentNode)
					{
						return;
					}

					// A full rebuild: clear every section and regenerate them from the current
					// node.
					ccGroup.removeAllComponents();
					fillTableRecursively(getCurrentNode());
				}
			});
			fillTableRecursively(getCurrentNode());
		}
	}

	/**
	 * Generates the property tables, optionally traversing into child nodes
	 * 
	 * @param node
	 *          - the node to visit and display properties of
	 */
	private void fillTableRecursively(AbstractWorksheetNode node)
	{
		// A node with an empty property list gets no section of its own, but its children below
		// are still visited.
		if (node.getPropertyList().size() > 0)
		{
			// For a layout, the parent's properties get their own section placed before the
			// layout's section; the parent is expected to be non-null.
			if (node instanceof WsLayout)
			{
				AbstractWorksheetNode parent = node.getParent();
				Table worksheetProperties = generatePropertyTable(parent);
				CollapsibleComponent cc = new CollapsibleComponent(worksheetProperties, parent.nodeContextName);
				cc.getBodyLayout().setWidth(100, UNITS_PERCENTAGE);
				ccGroup.addComponents(cc);
			}

			Table nodeProperties = generatePropertyTable(node);
			CollapsibleComponent cc = new CollapsibleComponent(nodeProperties, node.nodeContextName);
			cc.getBodyLayout().setWidth(100, UNITS_PERCENTAGE);
			ccGroup.addComponents(cc);
		}

		// Depth-first walk, so sections appear in pre-order: the node, then each child's subtree
		// in child order.
		for (AbstractWorksheetNode child : node.getChildNodes())
		{
			// Script, subtable view and localised text nodes get no section here;
			// generatePropertyTable offers them as button rows instead. Children that are not
			// AbstractPropertyNode are skipped too.
			if (		 !((child instanceof ScriptsProperties) || (child instanceof JavaScriptProperties) || (child instanceof VBScriptProperties)) // do not show event handler properties
					&& !(child instanceof SubtableViewProperties) // and subview properties
					&& !(child instanceof LocalisedTextProperties) // and static items properties
					&& child instanceof AbstractPropertyNode)
			{
				fillTableRecursively(child); // but show the properties of all other child nodes
			}
		}
	}

	/**
	 * Generate the Vaadin table that contains the editable properties of the property container
	 * 
	 * @param node
	 *          - the node containing the propert(ies) to display in the table. 
	 *          May not be null.
	 * @return the generated property table
	 */
	private Table generatePropertyTable(AbstractWorksheetNode node)
	{
		// getApplication must return the designer application, so the component has to be attached
		// before tables are built; formModel is the root used below to look up data sets,
		// subtables and supported locales.
		final FormDesignerApplication application = (FormDesignerApplication) getApplication();
		final AbstractWorksheetNode formModel = application.getLayoutComposite().getEditorView().getFormModel();

		final String tableHeader = node.nodeContextName;
		Table newTable = new Table();
		newTable.addStyleName("components-inside");
		// The first column is keyed by the node's context name and holds the property name; the
		// tooltip generator below relies on that same key.
		newTable.addContainerProperty(tableHeader, String.class, null);
		newTable.addContainerProperty("Value", Component.class, null);
		newTable.setColumnExpandRatio(tableHeader, (float) 0.4);
		newTable.setColumnExpandRatio("Value", (float) 0.6);
		newTable.setWidth(100, UNITS_PERCENTAGE);
		newTable.setHeight("-1px");
		newTable.setColumnHeaderMode(Table.COLUMN_HEADER_MODE_HIDDEN); // hide table header

		// tool tip for name field
		newTable.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator()
		{
			@Override
			public String generateDescription(Component source, Object itemId, Object propertyId)
			{
				// Only name cells get a tooltip: the row's property name is read back and used to
				// look up its description; value cells return null and show none.
				if (tableHeader.equals(propertyId))
				{
					String propertyName = (String) ((Table) source).getItem(itemId).getItemProperty(tableHeader).getValue();
					return PropertyFieldFactory.getDescriptionForProperty(propertyName);
				}

				return null;
			}
		});

		// add all visible properties to the table
		Iterator<WorksheetProperty> it = node.getPropertyList().iterator();
		while (it.hasNext())
		{
			final WorksheetProperty property = it.next();
			// Hidden properties get no row at all.
			if (!property.isHidden())
			{
				final PropertyEditFieldControl editFieldControl = new PropertyEditFieldControl(property);
				final Field editField = editFieldControl.getEditField();
				editField.setWidth(95, UNITS_PERCENTAGE);
				// Starts as the bare edit field and may be replaced below by a layout that wraps
				// it with an Edit button.
				Component displayComponent = editField;

				if (property.getName().equals("type"))
				{
					editField.setEnabled(false); // we will never allow to change the type of an existing element
				}

				// current value of the property
				Object propertyValue = property.getValue();

				// get query selection data binding
				if (property.getName().equals("databasequery"))
				{
					// The cast requires the field of a "databasequery" property to be a
					// NativeSelect; another field type raises a ClassCastException.
					NativeSelect select = (NativeSelect) editField;
					select.setImmediate(true);
					select.addContainerProperty("query", DBQuery.class, null);
					DataSetProperties dataSetProperties = (DataSetProperties) formModel.getChildOfClass(DataSetProperties.class);
					dataSetProperties.addChangeListener(editFieldControl);
					querySelectDataSource = new BeanItemContainer<Query>(Query.class);
					querySelectDataSource.addAll(dataSetProperties.getAllQueries());
					select.setContainerDataSource(querySelectDataSource);
					// A stored query that is not among the current queries, or a null value,
					// cannot be selected, so the property is cleared instead; for example a
					// property holding a removed query ends up null.
					if (querySelectDataSource.containsId(propertyValue))
					{
						select.setValue(propertyValue);
					}
					else
					{
						property.setValue(null);
					}
				}
				// get subtable selection data binding
				else if ("subtable".equals(property.getName()))
				{
					// Same cast requirement as for queries: a "subtable" field must be a
					// NativeSelect.
					NativeSelect select = (NativeSelect) editField;
					select.setImmediate(true);
					select.addContainerProperty("subtable", Subtable.class, null);
					SubtableProperties subtableProperties = (SubtableProperties) formModel.getChildOfClass(SubtableProperties.class);
					subtableSelectDataSource = new BeanItemContainer<Subtable>(Subtable.class);
					subtableSelectDataSource.addAll(subtableProperties.getSubtables());
					select.setContainerDataSource(subtableSelectDataSource);
					if (subtableSelectDataSource.containsId(propertyValue))
					{
						select.setValue(propertyValue);
					}
					else
					{
						property.setValue(null);
					}

					// On every selection change the "subtablecolumn" value of each column under
					// this node's subtable view is cleared, since columns chosen from the previous
					// subtable no longer apply. The node must have a SubtableViewProperties child
					// and each column a DataProperties child with that property.
					select.addListener(new Property.ValueChangeListener()
					{
						public void valueChange(Property.ValueChangeEvent event)
						{
							// clear all selected columns
							List<AbstractWorksheetNode> columnProperties = node // data node
									.getChildOfClass(SubtableViewProperties.class).getChildNodes();
							for (AbstractWorksheetNode column : columnProperties)
							{
								column.getChildOfClass(DataProperties.class).getProperty("subtablecolumn").setValue(null);
							}
						}
					});
				}

				// restrict value property to localised texts when the properties parent is a text box
				if ((property.getName().equals("value") && node instanceof WsTextBox)
				// restrict name property to localised texts if the properties parent is a layout container
						|| (property.getName().equals("name") && node instanceof WsLayout)
						// restrict text property to localised texts
						|| property.getName().equals("text"))
				{
					// The wrapping below happens only when the property's parent node carries a
					// "textLocalisation" property; otherwise the plain edit field is shown.
					WorksheetProperty localisationProperty = property.getParentNode().getProperty("textLocalisation");
					if (localisationProperty != null)
					{
						final LocalisedText text = (LocalisedText) localisationProperty.getValue();

						HorizontalLayout localisedTextLayout = new HorizontalLayout();
						localisedTextLayout.setWidth(95, UNITS_PERCENTAGE);
						localisedTextLayout.setSpacing(true);
						Button editButton = new Button("Edit");
						editButton.addListener(new Button.ClickListener()
						{
							@Override
							public void buttonClick(Button.ClickEvent event)
							{
								// The LocalisedText is loaded with the field's current text before
								// the editor opens; when the window closes, however it was closed,
								// the field is set back from text.getValue().
								text.setValue((String) editField.getValue()); // prime the default locale

								SupportedLocalisationsProperties slp = (SupportedLocalisationsProperties) formModel.getChildOfClass(
										SupportedLocalisationsProperties.class);
								LocalisedTextEditor lte = new LocalisedTextEditor(text, slp.getLocales(), "Translations");
								lte.addListener(new Window.CloseListener()
								{
									@Override
									public void windowClose(Window.CloseEvent e)
									{
										editField.setValue(text.getValue()); // update the default locale in the text edit field
									}
								});
								// The editor opens as a sub-window of the application's main
								// window.
								application.getMainWindow().addWindow(lte);
							}
						});
						localisedTextLayout.addComponent(editField);
						localisedTextLayout.addComponent(editButton);
						localisedTextLayout.setExpandRatio(editField, 1);
						displayComponent = localisedTextLayout;
					}
				}

				// add property to table
				newTable.addItem(new Object[] { property.getName(), displayComponent }, newTable.getItemIds().size());

				// set subtable column data binding
				if (property.getName().equals("subtablecolumn"))
				{
					// Walks up three levels from the column's data properties (column node,
					// subtable view, subtable data properties) to read the chosen subtable. The
					// row is already added with the same field object, so binding the select
					// afterwards still shows in the table.
					Subtable selectedSubtable = (Subtable) node.getParent().getParent().getParent().getProperty("subtable").getValue();
					// With no subtable chosen the select is left without a data source and the
					// stored value is kept.
					if (selectedSubtable != null)
					{
						BeanItemContainer<SubtableColumn> subtableColumnSelectDataSource = new BeanItemContainer<SubtableColumn>(
								SubtableColumn.class);
						subtableColumnSelectDataSource.addAll(selectedSubtable.getColumns());
						NativeSelect select = (NativeSelect) editField;
						select.setImmediate(true);
						select.addContainerProperty("subtablecolumn", SubtableColumn.class, null);
						select.setContainerDataSource(subtableColumnSelectDataSource);
						if (subtableColumnSelectDataSource.containsId(propertyValue))
						{
							select.setValue(propertyValue);
						}
						else
						{
							property.setValue(null);
						}
					}
				}
			}
		}

		// add supported localisations to table, if the node does have them
		AbstractWorksheetNode slPropertiesNode = node.getChildOfClass(SupportedLocalisationsProperties.class);
		// Nodes with supported-localisation settings get a row with a read-only list of languages
		// and an Edit button.
		if (slPropertiesNode != null)
		{
			final SupportedLocalisationsProperties slProperties = (SupportedLocalisationsProperties) slPropertiesNode;
			Button slWindowButton = new Button("Edit");
			final TextField localeList = new TextField();
			localeList.setValue(slProperties.getLanguageList());
			localeList.setReadOnly(true);
			localeList.setWidth(100, UNITS_PERCENTAGE);
			slWindowButton.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					final SupportedLocalisationsWindow slw = new SupportedLocalisationsWindow(slProperties);
					slw.addListener(new Window.CloseListener()
					{
						@Override
						public void windowClose(Window.CloseEvent e)
						{
							// Only a confirmed window changes anything: the locales are stored,
							// the list is refreshed and the form is marked dirty.
							if (slw.wasConfirmed())
							{
								slProperties.setLocales(slw.getLocales());
								// Read-only is lifted just long enough to write the refreshed
								// language list, because the field rejects setValue while
								// read-only.
								localeList.setReadOnly(false);
								localeList.setValue(slProperties.getLanguageList());
								localeList.setReadOnly(true);
								application.getFormDesignerControl().setDirty(application, true);
							}
						}
					});
					application.getMainWindow().addWindow(slw);
				}
			});
			HorizontalLayout supportedLocalesLayout = new HorizontalLayout();
			supportedLocalesLayout.setWidth(95, UNITS_PERCENTAGE);
			supportedLocalesLayout.setSpacing(true);
			supportedLocalesLayout.addComponent(localeList);
			supportedLocalesLayout.addComponent(slWindowButton);
			supportedLocalesLayout.setExpandRatio(localeList, 1);
			newTable.addItem(new Object[] { "supported locales", supportedLocalesLayout }, newTable.getItemIds().size());
		}

		// add scripts to table, if the node does have them
		final AbstractWorksheetNode scriptsProperties = node.getChildOfClass(ScriptsProperties.class);
		// Nodes with script settings get a button row that opens the event action window on those
		// settings.
		if (scriptsProperties != null)
		{
			Button eventHandlerButton = new Button("Edit Actions");
			eventHandlerButton.setWidth(95, UNITS_PERCENTAGE);
			newTable.addItem(new Object[] { "event-handler", eventHandlerButton }, newTable.getItemIds().size());
			eventHandlerButton.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					ScriptEventActionWindow editorWindow = new ScriptEventActionWindow((ScriptsProperties) scriptsProperties);
					application.getMainWindow().addWindow(editorWindow);
				}
			});
		}

		// add subtable column editor to table, if the node holds the data properties of a subtable
		if (node instanceof DataProperties && node.getParent() instanceof WsSubtable)
		{
			Button subtableEditButton = new Button("Edit Columns");
			subtableEditButton.setWidth(95, UNITS_PERCENTAGE);
			newTable.addItem(new Object[] { "columns", subtableEditButton }, newTable.getItemIds().size());
			final SubtableViewProperties subtableViewProperties = (SubtableViewProperties) node
					.getChildOfClass(SubtableViewProperties.class);
			subtableEditButton.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					SubtableColumnEditorWindow editorWindow = new SubtableColumnEditorWindow(subtableViewProperties);
					application.getMainWindow().addWindow(editorWindow);
				}
			});
		}

		// add a static items property
		AbstractWorksheetNode staticItemsNode = node.getChildOfClass(LocalisedTextProperties.class);
		// The row label is the lower-cased type caption and the button caption is "Edit " plus
		// that caption.
		if (staticItemsNode != null)
		{
			final LocalisedTextProperties localisedTextProperties = (LocalisedTextProperties) staticItemsNode;
			Button editStaticItems = new Button("Edit " + localisedTextProperties.getTypeCaption());
			editStaticItems.setWidth(95, UNITS_PERCENTAGE);
			newTable.addItem(new Object[] { localisedTextProperties.getTypeCaption().toLowerCase(), editStaticItems }, newTable
					.getItemIds().size());
			editStaticItems.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					SupportedLocalisationsProperties slProperties = (SupportedLocalisationsProperties) formModel
							.getChildOfClass(SupportedLocalisationsProperties.class);
					// The editor is given the locales from the form model root, not from this
					// node.
					final LocalisedTextListEditor siew = new LocalisedTextListEditor(localisedTextProperties.getLocalisedTexts(),
							slProperties.getLocales(), localisedTextProperties.getTypeCaption());
					siew.addListener(new Window.CloseListener()
					{
						@Override
						public void windowClose(Window.CloseEvent e)
						{
							// Unlike the single-text editor, only a confirmed window writes the
							// texts back and marks the form dirty.
							if (siew.wasConfirmed())
							{
								localisedTextProperties.setLocalisedTexts(siew.getLocalisedTexts());
								application.getFormDesignerControl().setDirty(application, true);
							}
						}
					});
					application.getMainWindow().addWindow(siew);
				}
			});
		}

		// The page length is set to the row count so the table sizes itself to show every row and
		// the outer panel does the scrolling.
		newTable.setPageLength(newTable.getContainerDataSource().getItemIds().size());
		return newTable;
	}

	/**
	 * Updates the queries shown in the property editor, if there is a referencing property
	 * 
	 * @param allQueries
	 *          - the current list of queries to display
	 */
	public void updateQueryList(List<Query> allQueries)
	{
		// Does nothing until a query select has been built; after that it refills only the
		// container of the last one built.
		if (querySelectDataSource != null)
		{
			querySelectDataSource.removeAllItems();
			querySelectDataSource.addAll(allQueries);
		}
	}

	/**
	 * Updates the list of selectable subtables to display
	 * 
	 * @param allSubtables
	 *          - the current list of subtables to use
	 */
	public void updateSubtableList(List<Subtable> allSubtables)
	{
		// Does nothing until a subtable select has been built; after that it refills only the
		// container of the last one built.
		if (subtableSelectDataSource != null)
		{
			subtableSelectDataSource.removeAllItems();
			subtableSelectDataSource.addAll(allSubtables);
		}
	}
}
