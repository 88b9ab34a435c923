/*
 * Shows a JFace table of parameters with their data type, dependency type and dependency argument,
 * and lets the user pick the last two through drop-down cell editors. The constructor seeds
 * resultBindings from the DependencyProvider and then builds the widgets. Callers then supply the
 * referenced parameters and any preset bindings. Each edit stores a pending binding in
 * volatileBindings and schedules updateParameters on the UI thread. That method validates every
 * referenced parameter, marks failing rows, reports an error message to listeners and, only when
 * nothing failed, commits the bindings to resultBindings, which getParameterBindings hands out as
 * a copy. The label providers read the same shared maps and sets to colour rows and to set fonts.
 */
package de.bellero.adept2.ui.systemdata;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.DependencyProvider;
import de.bellero.adept2.ui.util.UIComponent;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Acts as an IMessageProvider, so a host can read messageType and message; registered listeners
 * are also told about each setMessage call.
 */
public class ParameterBindingsUIComponent extends UIComponent implements IMessageProvider {

	protected DependencyProvider dependencyProvider;

	/**
	 * Keyed by parameter name and replaced as a whole by setParameterReferences; only rows whose
	 * name is a key here can be edited.
	 */
	protected final Map<String, ParameterRef> referencedParameters;
	/**
	 * Names of rows drawn with the error background; cleared and rebuilt on each updateParameters
	 * pass.
	 */
	protected final Set<String> erroneousParameters;
	/**
	 * Pending bindings that override the provider's current dependency; a key mapped to null still
	 * overrides, because getDependency checks containsKey rather than the value.
	 */
	protected final Map<String, Dependency> volatileBindings;

	/**
	 * Committed bindings; written only when a validation pass finds no error, and keys are never
	 * removed.
	 */
	protected final Map<String, Dependency> resultBindings;

	protected int messageType = IMessageProvider.NONE;
	protected String message;
	/**
	 * A LinkedHashSet keeps listeners in registration order and holds each listener once.
	 */
	protected final Collection<MessageChangeListener> messageChangeListeners;

	protected TableViewer table;
	/**
	 * Both colours are allocated in createControl and released in dispose.
	 */
	protected Color colour_errorBackground;
	protected Color colour_lowLightForeground;
	
	
	/**
	 * Null providers are rejected by ArgChecks. Every parameter the provider already has starts in
	 * resultBindings with its current dependency, so getParameterBindings returns those even if
	 * nothing is edited.
	 */
	public ParameterBindingsUIComponent(Composite parent, DependencyProvider dependencyProvider) {
		ArgChecks.notNull(dependencyProvider, "dependencyProvider");
		this.dependencyProvider = dependencyProvider;

		this.referencedParameters = new HashMap<>();
		this.erroneousParameters = new HashSet<>();
		this.volatileBindings = new HashMap<>();
		this.resultBindings = new HashMap<>();
		this.messageChangeListeners = new LinkedHashSet<>();

		for (ParameterRef ref : dependencyProvider.getParameters()) {
			Dependency dep = dependencyProvider.getDependencyOf(ref.getName());
			resultBindings.put(ref.getName(), dep);
		}

		initControl(createControl(parent));
	}

	protected Control createControl(Composite parent) {
		// SWT colours are operating-system resources, which is why dispose frees them.
		colour_errorBackground = new Color(parent.getDisplay(), 255, 200, 200);
		colour_lowLightForeground = new Color(parent.getDisplay(), 130, 130, 130);

		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(GridLayoutFactory.fillDefaults().create());

		{
			Label label = new Label(area, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			label.setLayoutData(layoutData);
			label.setText("Parameters and Bindings:");
		}

		{
			// TableColumnLayout must own the composite that holds the table alone, hence this
			// extra container.
			Composite table_layoutContainer = new Composite(area, SWT.NONE);
			table = new TableViewer(table_layoutContainer, SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER);
			table.getTable().setHeaderVisible(true);
			table.getTable().setLinesVisible(true);
			table.setContentProvider(new ArrayContentProvider());
			{
				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				// Room for the header plus four rows, e.g. a header of 20 and rows of 18 pixels
				// give a hint of 92.
				layoutData.heightHint = table.getTable().getHeaderHeight() + (table.getTable().getItemHeight() * 4);
				table_layoutContainer.setLayoutData(layoutData);
			}

			TableColumnLayout table_layout = new TableColumnLayout();
			table_layoutContainer.setLayout(table_layout);

			{
				TableViewerColumn column_parameterName = new TableViewerColumn(table, SWT.NONE);
				column_parameterName.getColumn().setText("Parameter Name");
				// Weights 20, 10, 25 and 25 add up to 80, so this column takes 25% of the width,
				// the data type 12.5% and each dependency column 31.25%.
				table_layout.setColumnData(column_parameterName.getColumn(), new ColumnWeightData(20));
				column_parameterName.setLabelProvider(new BindingTableColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						ParameterRef parameterRef = (ParameterRef) element;
						return parameterRef.getName();
					}
				});
			}

			{
				TableViewerColumn column_parameterDataType = new TableViewerColumn(table, SWT.NONE);
				column_parameterDataType.getColumn().setText("Data Type");
				table_layout.setColumnData(column_parameterDataType.getColumn(), new ColumnWeightData(10));
				column_parameterDataType.setLabelProvider(new BindingTableColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						ParameterRef parameterRef = (ParameterRef) element;
						return parameterRef.getDataType().toString();
					}
				});
			}

			{
				TableViewerColumn column_dependencyType = new TableViewerColumn(table, SWT.NONE);
				column_dependencyType.getColumn().setText("Dependency Type");
				table_layout.setColumnData(column_dependencyType.getColumn(), new ColumnWeightData(25));
				column_dependencyType.setLabelProvider(new BindingTableColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						ParameterRef parameterRef = (ParameterRef) element;
						// getDependency prefers a pending binding, so the text shows the user's
						// choice before it is committed.
						Dependency dependency = getDependency(parameterRef.getName());
						final Object depType;
						if (dependency == null) {
							depType = null;
						}
						else {
							depType = dependency.getType();
						}
						// With no dependency a null type is passed and the provider decides what
						// label to show.
						return dependencyProvider.getLabelForType(depType);
					}
				});
				column_dependencyType.setEditingSupport(new EditingSupport(table) {

					// Index-aligned arrays filled by getCellEditor: combo entry i stands for
					// depTypeKeys[i].
					private Object[] depTypeKeys;
					private String[] depTypeLabels;
					private ComboBoxCellEditor cellEditor;
					{
						// One editor serves every row; its items are replaced each time
						// getCellEditor is called.
						this.cellEditor = new ComboBoxCellEditor(table.getTable(), new String[0]);
						CCombo combo = (CCombo) this.cellEditor.getControl();
						// Integer.MAX_VALUE visible items lets the whole list drop down without
						// scrolling, and a read-only combo allows only the listed entries.
						combo.setVisibleItemCount(Integer.MAX_VALUE);
						combo.setEditable(false);
						this.cellEditor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
					}

					@Override
					protected boolean canEdit(Object element) {
						ParameterRef ref = (ParameterRef) element;
						if (!referencedParameters.containsKey(ref.getName())) {
							// do not provide editing support for parameters that are not referenced
							return false;
						}
						return true;
					}

					@Override
					protected Object getValue(Object element) {
						if (!canEdit(element)) {
							throw new AssertionError("can't be edited");
						}

						ParameterRef ref = (ParameterRef) element;
						Dependency dep = getDependency(ref.getName());
						Object valueDepType = null;
						if (dep != null)
							valueDepType = dep.getType();
						int value = 0;
						for (int i = 0, size = this.depTypeKeys.length; i < size; i++) {
							if (valueDepType != null && valueDepType.equals(this.depTypeKeys[i]))
								value = i;
						}

						return value;
					}

					@Override
					protected void setValue(Object element, Object value) {
						if (!canEdit(element)) {
							throw new AssertionError("can't be edited");
						}

						int index = (int) value;
						ParameterRef ref = (ParameterRef) element;
						// Picking a type also picks the first argument the provider offers for it.
						// With no arguments, dep is null, and updateParameters then reports the
						// parameter as needing a dependency.
						Object depType = this.depTypeKeys[index];
						Map<Dependency, String> depTypeArgs = dependencyProvider.getDependencyTypeArguments(depType, ref.getDataType(), ref.getUdtName());
						Dependency dep = getFirstElement(depTypeArgs.keySet());
						volatileBindings.put(ref.getName(), dep);
						// Deferring the refresh with asyncExec means table.setInput is not called
						// from inside the editor's value callback.
						asyncUpdateParameters();
					}

					@Override
					protected CellEditor getCellEditor(Object element) {
						if (!canEdit(element)) {
							throw new AssertionError("can't be edited");
						}

						ParameterRef ref = (ParameterRef) element;
						// The list of types depends only on the data type; null is passed for the
						// second filter.
						Map<Object, String> depTypes = dependencyProvider.getDependencyTypes(ref.getDataType(), null);
						{
							int i = 0;
							// Both arrays follow the map's iteration order, so the keys stay
							// aligned with the labels.
							this.depTypeKeys = new Object[depTypes.size()];
							this.depTypeLabels = new String[depTypes.size()];
							for (Map.Entry<Object, String> depType : depTypes.entrySet()) {
								this.depTypeKeys[i] = depType.getKey();
								this.depTypeLabels[i] = depType.getValue();
								i++;
							}
						}
						cellEditor.setItems(this.depTypeLabels);
						return cellEditor;
					}
				});
			}

			{
				TableViewerColumn column_dependencyTypeArgument = new TableViewerColumn(table, SWT.NONE);
				column_dependencyTypeArgument.getColumn().setText("Dependency Type Argument");
				table_layout.setColumnData(column_dependencyTypeArgument.getColumn(), new ColumnWeightData(25));
				column_dependencyTypeArgument.setLabelProvider(new BindingTableColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						ParameterRef parameterRef = (ParameterRef) element;
						Dependency dependency = getDependency(parameterRef.getName());
						return dependencyProvider.getLabelForArgument(dependency);
					}
				});

				column_dependencyTypeArgument.setEditingSupport(new EditingSupport(table) {

					// Rebuilt by updateKeysAndLabels on every canEdit call.
					private Dependency[] depTypeArgKeys;
					private String[] depTypeArgLabels;
					private ComboBoxCellEditor cellEditor;
					{
						this.cellEditor = new ComboBoxCellEditor(table.getTable(), new String[0]);
						CCombo combo = (CCombo) this.cellEditor.getControl();
						combo.setVisibleItemCount(Integer.MAX_VALUE);
						combo.setEditable(false);
						this.cellEditor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
					}

					@Override
					protected boolean canEdit(Object element) {
						ParameterRef ref = (ParameterRef) element;
						// getValue, setValue and getCellEditor each call canEdit first, so they
						// all see arguments for the row's current dependency type.
						updateKeysAndLabels(ref);
						if (!referencedParameters.containsKey(ref.getName())) {
							// do not provide editing support for parameters that are not referenced
							return false;
						}
						else {
							// only editable if there are arguments to choose from
							return (0 != this.depTypeArgKeys.length);
						}
					}

					@Override
					protected Object getValue(Object element) {
						if (!canEdit(element)) {
							throw new AssertionError("can't be edited");
						}
						ParameterRef ref = (ParameterRef) element;
						Dependency dep = getDependency(ref.getName());
						int value = 0;
						// Matched by Dependency equality; with no match the first entry is
						// preselected.
						for (int i = 0, size = this.depTypeArgKeys.length; i < size; i++) {
							if (dep != null && dep.equals(this.depTypeArgKeys[i]))
								value = i;
						}

						return value;
					}

					@Override
					protected void setValue(Object element, Object value) {
						if (!canEdit(element)) {
							throw new AssertionError("can't be edited");
						}

						int index = (int) value;
						ParameterRef ref = (ParameterRef) element;
						Dependency dep;
						// A negative index (no selection) stores a null binding, which
						// updateParameters then reports as missing.
						if (-1 < index) {
							dep = this.depTypeArgKeys[index];
						}
						else {
							dep = null;
						}
						volatileBindings.put(ref.getName(), dep);
						asyncUpdateParameters();
					}

					@Override
					protected CellEditor getCellEditor(Object element) {
						if (!canEdit(element)) {
							throw new AssertionError("can't be edited");
						}
						cellEditor.setItems(this.depTypeArgLabels);
						return cellEditor;
					}

					// Arguments are filtered by the current dependency type, the data type and the
					// UDT name; the result is stored in the two aligned arrays.
					private void updateKeysAndLabels(ParameterRef ref) {
						Map<Dependency, String> depTypeArgs;
						Dependency curDep = getDependency(ref.getName());
						if (curDep != null)
							depTypeArgs = dependencyProvider.getDependencyTypeArguments(curDep.getType(), ref.getDataType(), ref.getUdtName());
						else
							depTypeArgs = Collections.emptyMap();

						{
							int i = 0;
							this.depTypeArgKeys = new Dependency[depTypeArgs.size()];
							this.depTypeArgLabels = new String[depTypeArgs.size()];
							for (Map.Entry<Dependency, String> depTypeArg : depTypeArgs.entrySet()) {
								this.depTypeArgKeys[i] = depTypeArg.getKey();
								this.depTypeArgLabels[i] = depTypeArg.getValue();
								i++;
							}
						}
					}
				});
			}
		}
		return area;
	}

	@Override
	public void dispose() {
		super.dispose();
		// The null checks cover dispose being called before createControl has allocated the
		// colours.
		if (colour_errorBackground != null)
			colour_errorBackground.dispose();
		if (colour_lowLightForeground != null)
			colour_lowLightForeground.dispose();
	}

	/**
	 * Returns null when nothing is selected, since an empty selection has no first element.
	 */
	protected ParameterRef getSelectedParameter() {
		IStructuredSelection selection = (IStructuredSelection) table.getSelection();
		ParameterRef parameterRef = (ParameterRef) selection.getFirstElement();
		return parameterRef;
	}

	/**
	 * Pending bindings win over the provider's value, including an explicit null.
	 */
	protected Dependency getDependency(String parameterName) {
		Dependency dependency;
		if (volatileBindings.containsKey(parameterName)) {
			dependency = volatileBindings.get(parameterName);
		}
		else {
			dependency = dependencyProvider.getDependencyOf(parameterName);
		}
		return dependency;
	}

	protected void updateParameters() {
		// Drops pending bindings for parameters that are no longer referenced.
		volatileBindings.keySet().retainAll(referencedParameters.keySet());

		boolean errorFound = false;
		erroneousParameters.clear();
		for (ParameterRef ref : referencedParameters.values()) {
			// A parameter the provider already has keeps its binding and needs no check.
			if (dependencyProvider.parameterExists(ref.getName())) {
				// parameter already exists and needs no assignment to a dependency
				continue;
			}

			Dependency dep = volatileBindings.get(ref.getName());
			if (dep == null) {
				erroneousParameters.add(ref.getName());
				String msg = "The parameter '%s' needs a dependency assigned to it!";
				msg = String.format(msg, ref.getName());
				// Each error overwrites the message, so the last error found is the one that
				// stays; listeners hear about every one of them.
				setMessage(IMessageProvider.ERROR, msg);
				errorFound = true;
				continue;
			}

			// The chosen type must offer at least one argument for this data type and UDT name, or
			// the row is flagged.
			Map<Dependency, String> depTypeArgs = dependencyProvider.getDependencyTypeArguments(dep.getType(), ref.getDataType(), ref.getUdtName());
			// no arguments for selected dependency type provided
			if (depTypeArgs.isEmpty()) {
				erroneousParameters.add(ref.getName());
				String msg = "The dependency type '%s' of parameter '%s' requires an argument but there's none available! Please select different dependency type.";
				msg = String.format(msg, dependencyProvider.getLabelForType(dep.getType()), ref.getName());
				setMessage(IMessageProvider.ERROR, msg);
				errorFound = true;
			}
		}

		// Insertion order puts the provider's parameters first, in its order, followed by new
		// referenced ones.
		Map<String, ParameterRef> allParameters = new LinkedHashMap<>();
		for (ParameterRef ref : dependencyProvider.getParameters()) {
			allParameters.put(ref.getName(), ref);
		}
		for (ParameterRef ref : referencedParameters.values()) {
			ParameterRef temp = allParameters.get(ref.getName());
			if (temp == null) {
				allParameters.put(ref.getName(), ref);
			}
			else {
				// The same name used with a conflicting data type is flagged on that row.
				if (temp.getDataType() != ref.getDataType()) {
					erroneousParameters.add(ref.getName());
					String msg = "The parameter '%s' is used multiple times but with different data types!";
					msg = String.format(msg, ref.getName());
					setMessage(IMessageProvider.ERROR, msg);
					errorFound = true;
				}
			}
		}

		// Commits happen only on a clean pass, so resultBindings keeps the last valid state while
		// errors are shown.
		if (!errorFound) {
			for (String paramName : referencedParameters.keySet()) {
				resultBindings.put(paramName, getDependency(paramName));
			}
			setMessage(IMessageProvider.ERROR, null);
		}

		// The input is reset even on errors, so every row's colours, fonts and texts are redrawn.
		table.setInput(allParameters.values().toArray(new ParameterRef[allParameters.size()]));
	}

	protected void asyncUpdateParameters() {
		// Must be called on the UI thread; elsewhere Display.getCurrent returns null.
		Display.getCurrent().asyncExec(new Runnable() {

			@Override
			public void run() {
				updateParameters();
			}
		});
	}

	@Override
	public int getMessageType() {
		return this.messageType;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	/**
	 * Any type other than the four IMessageProvider constants is rejected; NONE clears the text
	 * whatever was passed. Listeners are notified even when nothing changed.
	 */
	protected void setMessage(int messageType, String message) {
		if (messageType != IMessageProvider.NONE && IMessageProvider.INFORMATION != messageType && IMessageProvider.WARNING != messageType && IMessageProvider.ERROR != messageType)
			throw new IllegalArgumentException();
		if (messageType == IMessageProvider.NONE) {
			this.messageType = IMessageProvider.NONE;
			this.message = null;
		}
		else {
			this.messageType = messageType;
			this.message = message;
		}
		for (MessageChangeListener listener : messageChangeListeners) {
			listener.messageChanged(this.messageType, this.message);
		}
	}

	public void addMessageChangeListener(MessageChangeListener listener) {
		if (!messageChangeListeners.contains(listener)) {
			messageChangeListeners.add(listener);
		}
	}

	public void removeMessageChangeListener(MessageChangeListener listener) {
		messageChangeListeners.remove(listener);
	}

	/**
	 * Replaces all references; null elements are rejected, and with duplicate names the last one
	 * wins. Revalidates straight away.
	 */
	public void setParameterReferences(ParameterRef[] paramRefs) {
		ArgChecks.noNulls(paramRefs, "paramRefs");
		this.referencedParameters.clear();
		for (ParameterRef ref : paramRefs) {
			this.referencedParameters.put(ref.getName(), ref);
		}
		updateParameters();

	}

	/**
	 * Bindings equal to the provider's current dependency are not stored as overrides, so
	 * getDependency falls back to the provider for them. Revalidates straight away.
	 */
	public void setParameterBindings(Map<String, Dependency> parameterBindings) {
		ArgChecks.noNulls(parameterBindings, "parameterBindings");
		this.volatileBindings.clear();
		for (String parameterName : parameterBindings.keySet()) {
			Dependency dependency = parameterBindings.get(parameterName);
			Dependency existingDependency = this.dependencyProvider.getDependencyOf(parameterName);
			if (!dependency.equals(existingDependency)) {
				this.volatileBindings.put(parameterName, dependency);
			}
		}
		updateParameters();

	}

	public Map<String, Dependency> getParameterBindings() {
		// Returns a copy, so callers cannot change the committed map.
		return new HashMap<>(this.resultBindings);
	}

	/**
	 * Shared by all columns: error rows get a pink background, unreferenced rows grey text, and
	 * parameters the provider lacks a bold font.
	 */
	class BindingTableColumnLabelProvider extends ColumnLabelProvider {
		/**
		 * cachedFor is the row font seen last and cachedFont its bold version; each column's
		 * provider has its own cache.
		 */
		private Font cachedFor, cachedFont;

		@Override
		public Color getBackground(Object element) {
			ParameterRef parameterRef = (ParameterRef) element;
			return erroneousParameters.contains(parameterRef.getName()) ? colour_errorBackground : null;
		}

		@Override
		public Color getForeground(Object element) {
			ParameterRef parameterRef = (ParameterRef) element;
			return referencedParameters.containsKey(parameterRef.getName()) ? null : colour_lowLightForeground;
		}

		@Override
		public void update(ViewerCell cell) {
			super.update(cell);

			ParameterRef parameterRef = (ParameterRef) cell.getElement();
			if (!dependencyProvider.parameterExists(parameterRef.getName())) {
				// show parameters that don't exist yet in bold
				Font font = cell.getViewerRow().getFont(cell.getColumnIndex());
				// Reuses the bold font while the row font stays the same. Otherwise it frees the
				// old derived font and derives a new one, so a Font is not created for each cell.
				if (cachedFor != null && cachedFor.equals(font)) {
					font = cachedFont;
				}
				else {
					if (cachedFont != null) {
						cachedFont.dispose();
					}
					cachedFor = font;
					cachedFont = deriveFontStyle(font, SWT.BOLD);
					font = cachedFont;
				}
				cell.setFont(font);
			}
		}

		@Override
		public void dispose() {
			super.dispose();
			// Frees the last bold font this provider created.
			if (cachedFont != null) {
				cachedFont.dispose();
			}
		}
	}

	<T> T getFirstElement(Collection<T> collection) {
		// Returns null for an empty collection; which element counts as first follows the
		// collection's iteration order.
		Iterator<T> it = collection.iterator();
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * setStyle replaces the whole style, so e.g. an italic font comes back bold but not italic;
	 * the caller owns the new Font and must dispose it.
	 */
	static Font deriveFontStyle(Font originalFont, int style) {
		FontData[] fontData = originalFont.getFontData();
		for (FontData fontDataElement : fontData) {
			fontDataElement.setStyle(style);
		}
		Font derivedFont = new Font(originalFont.getDevice(), fontData);
		return derivedFont;
	}
}
