/*
 * Shows a table of parameters with their data type, dependency type and dependency argument. For
 * referenced parameters, the user can pick the type and the argument through combo cell editors.
 * State lives in three maps keyed by parameter name: referencedParameters from
 * setParameterReferences, volatileBindings for user choices, and resultBindings, which is seeded
 * from the provider and returned by getParameterBindings. Each edit writes to volatileBindings and
 * schedules updateParameters. That method validates, reports errors to listeners through
 * setMessage, rebuilds the table input, and copies bindings into resultBindings only when nothing
 * failed. getDependency resolves a name by preferring volatileBindings over the provider.
 */
package de.bellero.adept2.ui.systemdata;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.DependencyProvider;
import de.bellero.adept2.ui.util.UIComponent;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
 * A {@link UIComponent} that allows to capture the mapping of referenced {@link ParameterRef Parameters} to some
 * {@link Dependency} (of which multiple types / kinds exist).
 * Has to be cooperatively used with <i>{@link #setParameterReferences(ParameterRef[])} and
 * {@link #getParameterBindings()}</i>.
 */
public class ParameterBindingsUIComponent extends UIComponent implements IMessageProvider
{
    // ---- fields / services ----
    
    // set at initialization
    protected DependencyProvider dependencyProvider;
    
    // actual state
    protected Map<String, ParameterRef> referencedParameters = new HashMap<>();
    /**
     * Names flagged by the last updateParameters run. The label provider paints these rows with
     * the error background.
     */
    protected Set<String> erroneousParameters = new HashSet<>();
    /**
     * User choices keyed by parameter name. A key mapped to null still overrides the provider in
     * getDependency, because that method checks containsKey rather than the value.
     */
    protected Map<String, Dependency> volatileBindings = new HashMap<>();
    /**
     * Seeded in the constructor with every provider parameter's dependency, possibly null.
     * Referenced entries are overwritten only when a validation run finds no error, so after a
     * failed run this map keeps the last valid state.
     */
    protected Map<String, Dependency> resultBindings = new HashMap<>();
    
    /**
     * Exposed through IMessageProvider and changed only through setMessage, which also notifies
     * the listeners.
     */
    protected int messageType = IMessageProvider.NONE;
    protected String message;
    protected List<MessageChangeListener> messageChangeListeners = new ArrayList<>();
    
    // UI
    
    // widgets / controls
    protected TableViewer table;
    
    // style objects / constants
    protected Color colour_errorBackground;
    /**
     * Both colours are created in createControl and released in dispose.
     */
    protected Color colour_lowLightForeground;
     
    
    // ---- constructor ----
    public ParameterBindingsUIComponent(final Composite parent, DependencyProvider dependencyProvider)
    {
        ArgChecks.notNull(dependencyProvider, "dependencyProvider");
        
        this.dependencyProvider = dependencyProvider;
        
        // initialize data model
        for(ParameterRef ref : dependencyProvider.getParameters())
        {
            // The provider may return null here; it is stored as is, so getParameterBindings can
            // contain null values.
            Dependency dep = dependencyProvider.getDependencyOf(ref.getName());
            resultBindings.put(ref.getName(), dep);
        }
        
        // createControl runs from the constructor, so subclass overrides see uninitialised
        // subclass fields. The table has no input until setParameterReferences or
        // setParameterBindings calls updateParameters.
        initControl(createControl(parent));
    }

    
    // ---- GUI creation and handling ----

    /**
     * Creates the {@link ParameterBindingsUIComponent}'s GUI representation.
     * 
     * @param parent
     *            the parent composite
     * @return the SWT-control.
     */
    protected Control createControl(final Composite parent)
    {
        // styling
        colour_errorBackground = new Color(parent.getDisplay(), 255, 200, 200);
        // Light red marks erroneous rows; grey marks rows whose parameter is not referenced.
        colour_lowLightForeground = new Color(parent.getDisplay(), 130, 130, 130);
        
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(GridLayoutFactory.fillDefaults().create());
        
        Label label = new Label(area, SWT.NONE);
        GridData layoutData;
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        label.setLayoutData(layoutData);
        label.setText("Parameters and Bindings:");
        
        Composite table_layoutContainer = new Composite(area, SWT.NONE);
        // The viewer gets its own container because TableColumnLayout must be the layout of a
        // composite that holds only the table.
        table = new TableViewer(table_layoutContainer, SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER);
        table.getTable().setHeaderVisible(true);
        table.getTable().setLinesVisible(true);
        table.setContentProvider(new ArrayContentProvider());
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Sized for the header plus four rows. For example, a header of 20 pixels and rows of 18
        // give a hint of 20 + 18 * 4 = 92. Vertical grabbing lets the table grow beyond that.
        layoutData.heightHint = table.getTable().getHeaderHeight() + table.getTable().getItemHeight() * 4;
        table_layoutContainer.setLayoutData(layoutData);
        
        TableColumnLayout table_layout;
        table_layout = new TableColumnLayout();
        table_layoutContainer.setLayout(table_layout);
        
        TableViewerColumn column_parameterName = new TableViewerColumn(table, SWT.NONE);
        column_parameterName.getColumn().setText("Parameter Name");
        // Column weights 20, 10, 25 and 25 share the width proportionally, so this column gets 20
        // of 80 parts, one quarter.
        table_layout.setColumnData(column_parameterName.getColumn(), new ColumnWeightData(20));
        column_parameterName.setLabelProvider(new BindingTableColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                ParameterRef parameterRef = (ParameterRef) element;
                return parameterRef.getName();
            }
        });
        
        TableViewerColumn column_parameterDataType = new TableViewerColumn(table, SWT.NONE);
        column_parameterDataType.getColumn().setText("Data Type");
        table_layout.setColumnData(column_parameterDataType.getColumn(), new ColumnWeightData(10));
        column_parameterDataType.setLabelProvider(new BindingTableColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                ParameterRef parameterRef = (ParameterRef) element;
                return parameterRef.getDataType().toString();
            }
        });
        
        TableViewerColumn column_dependencyType = new TableViewerColumn(table, SWT.NONE);
        column_dependencyType.getColumn().setText("Dependency Type");
        table_layout.setColumnData(column_dependencyType.getColumn(), new ColumnWeightData(25));
        column_dependencyType.setLabelProvider(new BindingTableColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {

                ParameterRef parameterRef = (ParameterRef) element;
                Dependency dependency = getDependency(parameterRef.getName());
                // When no dependency is resolved, a null type is passed and the provider supplies
                // the label for that case.
                Object depType = dependency == null ? null : dependency.getType();
                return dependencyProvider.getLabelForType(depType);
            }
        });
        // Editing the type column replaces the binding with the first argument the provider offers
        // for the chosen type.
        column_dependencyType.setEditingSupport(new EditingSupport(table)
        {
            private Object[]   depTypeKeys;
            private String[]   depTypeLabels;
            private ComboBoxCellEditor cellEditor;

            // init
            {
                // Created once with no items. getCellEditor refills the items each time a row is
                // edited.
                cellEditor = new ComboBoxCellEditor(table.getTable(), new String[0]);
                
                // hacks, because there's no sane API for customizing ComboBoxCellEditor ...
                CCombo combo = (CCombo) cellEditor.getControl();
                // An unlimited visible item count shows every choice without scrolling.
                // Non-editable restricts input to the listed labels, and the activation style
                // opens the list on a mouse click.
                combo.setVisibleItemCount(Integer.MAX_VALUE);
                combo.setEditable(false);
                cellEditor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
                // ... end hack
            }
            
            @Override
            protected boolean canEdit(Object element)
            {
                ParameterRef ref = (ParameterRef) element;
                // Only referenced parameters are editable; rows that come only from the provider
                // are read-only.
                return referencedParameters.containsKey(ref.getName());
            }
            
            @Override
            protected Object getValue(Object element)
            {
                if(!canEdit(element))
                    throw new AssertionError("can't be edited");
                
                ParameterRef ref = (ParameterRef) element;
                Dependency dep = getDependency(ref.getName());
                Object valueDepType = null;
                if(dep != null)
                    valueDepType = dep.getType();
                
                // Finds the current type's position in depTypeKeys, as last filled by
                // getCellEditor. It falls back to index 0 when there is no dependency or the type
                // is not listed. If several keys match, the last one wins.
                int value = 0;
                for(int i = 0, size = depTypeKeys.length; i < size; i++)
                    if(valueDepType != null && valueDepType.equals(depTypeKeys[i]))
                        value = i;
                
                return value;
            }
            
            @Override
            protected void setValue(Object element, Object value)
            {
                if(!canEdit(element))
                    throw new AssertionError("can't be edited");
                
                int index = (Integer) value;
                
                ParameterRef ref = ((ParameterRef) element);
                // The combo index addresses depTypeKeys, which getCellEditor filled in the same
                // order as the labels.
                Object depType = depTypeKeys[index];
                Map<Dependency, String> depTypeArgs = dependencyProvider.getDependencyTypeArguments(depType, ref.getDataType(), ref.getUdtName());
                // getFirstElement returns null for an empty map, so choosing a type without
                // arguments binds null. updateParameters then reports that parameter as lacking a
                // dependency, unless the provider already has it.
                Dependency dep = getFirstElement(depTypeArgs.keySet());
                
                volatileBindings.put(ref.getName(), dep);
                // Deferred to a later display-loop turn, so the table input is not rebuilt inside
                // the editing callback.
                asyncUpdateParameters();
            }
            
            @Override
            protected CellEditor getCellEditor(Object element)
            {
                if(!canEdit(element))
                    throw new AssertionError("can't be edited");
                
                // fill cellEditor with new items for element
                
                ParameterRef ref = (ParameterRef) element;
                // The arrays are rebuilt in the map's iteration order, so combo item i and
                // depTypeKeys[i] always refer to the same type.
                Map<Object, String> depTypes = dependencyProvider.getDependencyTypes(ref.getDataType(), null);
                depTypeKeys = new Object[depTypes.size()];
                depTypeLabels = new String[depTypes.size()];
                int i = 0;
                for(Entry<Object, String> depType : depTypes.entrySet())
                {
                    depTypeKeys[i] = depType.getKey();
                    depTypeLabels[i] = depType.getValue();
                    i++;
                }
                cellEditor.setItems(depTypeLabels);
                
                return cellEditor;
            }
        });
        
        TableViewerColumn column_dependencyTypeArgument = new TableViewerColumn(table, SWT.NONE);
        column_dependencyTypeArgument.getColumn().setText("Dependency Type Argument");
        table_layout.setColumnData(column_dependencyTypeArgument.getColumn(), new ColumnWeightData(25));
        column_dependencyTypeArgument.setLabelProvider(new BindingTableColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                ParameterRef parameterRef = (ParameterRef) element;
                Dependency dependency = getDependency(parameterRef.getName());
                return dependencyProvider.getLabelForArgument(dependency);
            }
        });
        // The argument column offers the arguments valid for the type of the parameter's current
        // dependency.
        column_dependencyTypeArgument.setEditingSupport(new EditingSupport(table)
        {
            private Dependency[] depTypeArgKeys;
            private String[]   depTypeArgLabels;
            private ComboBoxCellEditor cellEditor;

            // init
            {
                cellEditor = new ComboBoxCellEditor(table.getTable(), new String[0]);
                
                // hacks, because there's no sane API for customizing ComboBoxCellEditor ...
                CCombo combo = (CCombo) cellEditor.getControl();
                combo.setVisibleItemCount(Integer.MAX_VALUE);
                combo.setEditable(false);
                cellEditor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
                // ... end hack
            }
            
            @Override
            protected boolean canEdit(Object element)
            {
                ParameterRef ref = (ParameterRef) element;
                // Recomputing on every call means getValue, setValue and getCellEditor, which all
                // call canEdit first, see the arguments for the current type. A row with no
                // dependency or no arguments is not editable.
                updateKeysAndLabels(ref);
                return referencedParameters.containsKey(ref.getName()) && depTypeArgKeys.length != 0;
            }
            
            @Override
            protected Object getValue(Object element)
            {
                if(!canEdit(element))
                    throw new AssertionError("can't be edited");
                
                ParameterRef ref = (ParameterRef) element;
                Dependency dep = getDependency(ref.getName());
                
                // Same lookup as in the type column, against the argument list: defaults to 0, and
                // the last match wins.
                int value = 0;
                for(int i = 0, size = depTypeArgKeys.length; i < size; i++)
                    if(dep != null && dep.equals(depTypeArgKeys[i]))
                        value = i;
                
                return value;
            }

            @Override
            protected void setValue(Object element, Object value)
            {
                if(!canEdit(element))
                    throw new AssertionError("can't be edited");
                
                int index = (Integer) value;
                ParameterRef ref = ((ParameterRef) element);
                Dependency dep;
                // A negative index means no combo item is selected, so the parameter is bound to
                // null.
                if(index > -1)
                    dep = depTypeArgKeys[index];
                else
                    dep = null;
                
                volatileBindings.put(ref.getName(), dep);
                asyncUpdateParameters();
            }

            @Override
            protected CellEditor getCellEditor(Object element)
            {
                if(!canEdit(element))
                    throw new AssertionError("can't be edited");

                // The labels were refreshed by the canEdit call just above.
                cellEditor.setItems(depTypeArgLabels);
                
                return cellEditor;
            }
            
            private void updateKeysAndLabels(ParameterRef ref)
            {
                Dependency curDep = getDependency(ref.getName());
                Map<Dependency, String> depTypeArgs;
                // Without a current dependency there is no type to ask for arguments. The arrays
                // become empty, and canEdit returns false.
                if(curDep != null)
                    depTypeArgs = dependencyProvider.getDependencyTypeArguments(curDep.getType(), ref.getDataType(), ref.getUdtName());
                else
                    depTypeArgs = Collections.emptyMap();
                
                depTypeArgKeys = new Dependency[depTypeArgs.size()];
                depTypeArgLabels = new String[depTypeArgs.size()];
                int i = 0;
                for(Entry<Dependency, String> depTypeArg : depTypeArgs.entrySet())
                {
                    depTypeArgKeys[i] = depTypeArg.getKey();
                    depTypeArgLabels[i] = depTypeArg.getValue();
                    i++;
                }
            }
        });

        return area;
    }

    /**
     * Override if {@link #createControl(Composite)} was overridden.
     */
    @Override
    public void dispose()
    {
        // The null checks cover dispose being called before createControl created the colours.
        super.dispose();
        if(colour_errorBackground != null) colour_errorBackground.dispose();
        if(colour_lowLightForeground != null) colour_lowLightForeground.dispose();
    }

    
    // ---- convenience methods ----
    
    /**
     * @return the currently selected {@link ParameterRef} or <code>null</code> if none is selected.
     */
    protected ParameterRef getSelectedParameter()
    {
        IStructuredSelection selection = (IStructuredSelection) table.getSelection();
        // getFirstElement yields null for an empty selection, which gives the documented null
        // result.
        ParameterRef parameterRef = (ParameterRef) selection.getFirstElement();
        return parameterRef;
    }

    /**
     * Returns the {@link Dependency} that either is already bound to the given parameter or that would be set on it by
     * the user (if not conflicting with other reference settings).
     * 
     * @param parameterName
     *            The name of the parameter, may be a existing parameter or one from one of
     *            {@link ParameterRef parameter references} or even both. Must not be <code>null</code>.
     * @return a {@link Dependency} that either already exists, would be set or <code>null</code>, if no
     *         {@link Dependency} exists or there is none to be set by user.
     */
    protected Dependency getDependency(String parameterName)
    {
        Dependency dependency;
        // Using containsKey means an explicit null choice by the user hides the provider's
        // dependency.
        if(volatileBindings.containsKey(parameterName))
        {
            // something has been set explicitly by the user
            dependency = volatileBindings.get(parameterName);
        }
        else
        {
            // get the dependency by other / model  means
            dependency = dependencyProvider.getDependencyOf(parameterName);
        }
        return dependency;
    }
    
    // ---- methods for handling events from outside or this class itself ----
    
    /**
     * Updates member collections, checks the model, changes UI (status message and table contents). Should be called
     * whenever the model (example: {@link #setParameterReferences(ParameterRef[])}) changes.
     */
    protected void updateParameters()
    {
        // check model
        
        // filter volatileBindings, because they might have parameters, that refer to a non existing parameter-reference
        volatileBindings.keySet().retainAll(referencedParameters.keySet());

        // errorFound gathers all checks. Each error calls setMessage, so listeners are notified
        // once per error and the last error found stays as the message.
        boolean errorFound = false;
        erroneousParameters.clear();
        for(ParameterRef ref : referencedParameters.values())
        {
            // Parameters the provider already knows are valid without a user binding.
            if(dependencyProvider.parameterExists(ref.getName()))
                continue;
            
            // else check the volatile binding assigned by the user
            Dependency dep = volatileBindings.get(ref.getName());
            if(dep == null)
            {
                // couldn't find what we want
                erroneousParameters.add(ref.getName());
                String msg = "The parameter '%s' needs a dependency assigned to it!";
                msg = String.format(msg, ref.getName());
                setMessage(IMessageProvider.ERROR, msg);
                errorFound = true;
            }
            else
            {
                // Flags a type whose argument map is empty for this data type and UDT name; the
                // same empty map would have given a null binding in setValue.
                Map<Dependency, String> depTypeArgs = dependencyProvider.getDependencyTypeArguments(dep.getType(),ref.getDataType(),ref.getUdtName());
                if(depTypeArgs.size() == 0)
                {
                    // user might have selected something wrong?
                    erroneousParameters.add(ref.getName());
                    String msg = "The dependency type '%s' of parameter '%s' requires an argument but there's none available! Please select different dependency type.";
                    msg = String.format(msg, dependencyProvider.getLabelForType(dep.getType()), ref.getName());
                    setMessage(IMessageProvider.ERROR, msg);
                    errorFound = true;
                }
            }
        }
        
        // now assemble table model
        Map<String, ParameterRef> allParameters = new LinkedHashMap<>();
        // LinkedHashMap keeps the provider's parameters first, in its order. Referenced-only
        // parameters are appended after them, and a referenced name the provider also has keeps
        // the provider's entry.
        for(ParameterRef ref : dependencyProvider.getParameters())
            allParameters.put(ref.getName(), ref);
        for(ParameterRef ref : referencedParameters.values())
        {
            ParameterRef temp = allParameters.get(ref.getName());
            if(temp == null)
            {
                allParameters.put(ref.getName(), ref);
                continue;
            }

            // A referenced parameter that shares a name with a provider parameter but has a
            // different data type is flagged.
            if(temp.getDataType() != ref.getDataType())
            {
                // user might have selected something wrong?
                erroneousParameters.add(ref.getName());
                String msg = "The parameter '%s' is used multiple times but with different data types!";
                msg = String.format(msg, ref.getName());
                setMessage(IMessageProvider.ERROR, msg);
                errorFound = true;
            }
        }
        
        // if no errors occured, assemble result
        if(!errorFound)
        {
            // On success the message text is cleared and listeners are notified. Each referenced
            // parameter then gets its effective binding, either the user choice or the provider's.
            // Unreferenced entries from the constructor stay unchanged.
            setMessage(IMessageProvider.ERROR, null);
            for(String paramName : referencedParameters.keySet())
            {
                resultBindings.put(paramName, getDependency(paramName));
            }
        }
        
        // set input for the UI
        table.setInput(allParameters.values().toArray(new ParameterRef[allParameters.size()]));
    }
    
    /**
     * Calls {@link #updateParameters()} asynchronously.
     */
    protected void asyncUpdateParameters()
    {
        // Display.getCurrent returns null off the UI thread, so this must be called from the
        // display thread, as the editing callbacks are.
        Display.getCurrent().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                updateParameters();
            }
        });
    }
    

    // ---- implementation of IMessageProvider ----
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IMessageProvider#getMessageType()
     */
    public int getMessageType()
    {
        return messageType;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IMessageProvider#getMessage()
     */
    public String getMessage()
    {
        return message;
    }
    
    /**
     * Sets the message type and text of this component and notifies all registered message change listeners. Valid
     * message types are <code>NONE</code>, <code>INFORMATION</code>, <code>WARNING</code> and <code>ERROR</code>.
     * For <code>NONE</code> the message is reset to <code>null</code>.
     * 
     * @param messageType
     *            the message type
     * @param message
     *            the message
     * @throws IllegalArgumentException
     *             if the message type is not one of the types above
     */
    protected void setMessage(int messageType, String message)
    {
        // Any value outside the four IMessageProvider constants is rejected before the state
        // changes.
        if(messageType != IMessageProvider.NONE && messageType != IMessageProvider.INFORMATION && messageType != IMessageProvider.WARNING
                && messageType != IMessageProvider.ERROR)
        {
            throw new IllegalArgumentException();
        }

        // First NONE -> none are available, but valid
        if(messageType == IMessageProvider.NONE)
        {
            // NONE always clears the text, whatever message was passed.
            this.messageType = IMessageProvider.NONE;
            this.message = null;
        }
        else
        {
            this.messageType = messageType;
            this.message = message;
        }
        
        // Notify all registered message change listeners
        for(MessageChangeListener listener : messageChangeListeners)
            listener.messageChanged(this.messageType, this.message);
    }
    
    /**
     * Adds the given message change listener.
     * 
     * @param listener
     *            the listener to add
     */
    public void addMessageChangeListener(MessageChangeListener listener)
    {
        // Duplicates are detected with equals, so a listener is registered at most once.
        if(!messageChangeListeners.contains(listener))
            messageChangeListeners.add(listener);
    }

    /**
     * Removes the given message change listener. If the listener is not registered, this step is ignored silently.
     * 
     * @param listener
     *            the listener to remove
     */
    public void removeMessageChangeListener(MessageChangeListener listener)
    {
        messageChangeListeners.remove(listener);
    }

    
    // ---- methods for cooperative usage with other components ----
    
    /**
     * Sets the referenced parameters and updates the model.
     * 
     * @param paramRefs
     *            the referenced parameters
     */
    public void setParameterReferences(ParameterRef[] paramRefs)
    {
        ArgChecks.noNulls(paramRefs, "paramRefs");
        
        // Replaces the whole reference set. updateParameters then drops volatile bindings for
        // names that are no longer referenced, through retainAll.
        referencedParameters.clear();
        for(ParameterRef ref : paramRefs)
            referencedParameters.put(ref.getName(), ref);
        
        updateParameters();
    }
    
    /**
     * Sets the parameter bindings and updates the model.
     * 
     * @param parameterBindings
     *            the parameter - dependency mappings
     */
    public void setParameterBindings(Map<String, Dependency> parameterBindings)
    {
        ArgChecks.noNulls(parameterBindings, "parameterBindings");
        
        // Earlier user choices are discarded and replaced by the given map.
        volatileBindings.clear();
        for(String parameterName : parameterBindings.keySet())
        {
            Dependency dependency = parameterBindings.get(parameterName);
            
            // check if the given dependency already exists, leave out unchanged bindings
            Dependency existingDependency = dependencyProvider.getDependencyOf(parameterName);
            // Bindings equal to the provider's dependency are skipped. For example, if "a" maps to
            // d1 and the provider also has d1 for "a", nothing is stored, and getDependency falls
            // back to the provider with the same result.
            if(!dependency.equals(existingDependency))
                volatileBindings.put(parameterName, dependency);
        }
        
        updateParameters();
    }

    /**
     * @return the resulting parameter - dependency mappings.
     */
    public Map<String, Dependency> getParameterBindings()
    {
        // A new HashMap is returned, so callers changing it do not affect resultBindings.
        return new HashMap<>(resultBindings);
    }

    
    // ---- helper classes ----

    class BindingTableColumnLabelProvider extends ColumnLabelProvider
    {
        /**
         * Caches the bold font derived from the last row font seen. It is reused while the row
         * font stays equal, and replaced, with the old one disposed, when the row font changes.
         */
        private Font cachedFor;
        private Font cachedFont;

        @Override
        public Color getBackground(Object element)
        {
            ParameterRef parameterRef = (ParameterRef) element;
            // Null keeps the table's default background.
            return erroneousParameters.contains(parameterRef.getName()) ? colour_errorBackground : null;
        }

        @Override
        public Color getForeground(Object element)
        {
            ParameterRef parameterRef = (ParameterRef) element;
            // Rows that come only from the provider, with no reference, are drawn in grey.
            return referencedParameters.containsKey(parameterRef.getName()) ? null : colour_lowLightForeground;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ColumnLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
         */
        @Override
        public void update(ViewerCell cell)
        {
            super.update(cell);
            
            ParameterRef parameterRef = (ParameterRef) cell.getElement();
            // Parameters the provider does not have, meaning newly referenced ones, are shown in
            // bold.
            if(!dependencyProvider.parameterExists(parameterRef.getName()))
            {
                Font font = cell.getViewerRow().getFont(cell.getColumnIndex());
                if(font.equals(cachedFor))
                {
                    font = cachedFont;
                }
                else
                {
                    // The previous derived font is released before a new one is created, so at
                    // most one cached font is alive per label provider.
                    if(cachedFont != null)
                        cachedFont.dispose();
                    cachedFor = font;
                    
                    cachedFont = deriveFontStyle(font, SWT.BOLD);
                    font = cachedFont;
                }
                
                cell.setFont(font);
            }
        }
        
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ColumnLabelProvider#dispose()
         */
        @Override
        public void dispose()
        {
            // Releases the cached bold font together with the provider.
            super.dispose();
            
            if(cachedFont != null)
                cachedFont.dispose();
        }
    }

    
    // ---- helper methods ----
    
    <T> T getFirstElement(Collection<T> collection)
    {
        // Returns null for an empty collection. For a HashMap key set, "first" simply means the
        // first in iteration order.
        Iterator<T> it = collection.iterator();
        return it.hasNext() ? it.next() : null;
    }
    
    /**
     * Returns a new font that the caller owns and must dispose. setStyle replaces the style bits,
     * so bolding an italic font gives a plain bold one.
     */
    static Font deriveFontStyle(Font originalFont, int style)
    {
        FontData[] fontData = originalFont.getFontData();
        for(FontData fontDataElement : fontData)
            fontDataElement.setStyle(style);
        
        Font derivedFont = new Font(originalFont.getDevice(), fontData);
        
        return derivedFont;
    }
}
