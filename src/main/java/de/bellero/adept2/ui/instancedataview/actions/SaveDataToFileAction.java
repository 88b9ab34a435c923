/*
 * Saves the value of the selected column for the first selected instance data entry to a file,
 * with the file handling left to the inherited base action. The value function from the
 * constructor is passed to the base class, which returns it here as the argument of getValue;
 * getName maps the column key to a display name for the content.
 */
package de.bellero.adept2.ui.instancedataview.actions;

import de.bellero.adept2.model.monitor.InstanceDataValues;
import de.bellero.adept2.ui.util.jface.viewers.AbstractSaveDataToFileAction;
import de.bellero.adept2.ui.util.list.ListUIComponent;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.swt.widgets.Shell;

/**
 * Action to save a {@link InstanceDataValues}'s data to a file.
 *
 */
public class SaveDataToFileAction extends AbstractSaveDataToFileAction<BiFunction<String, InstanceDataValues, Serializable>> {
    
    /**
     * Maps the current column key to the name used for the saved content.
     */
    protected final Function<String,String> getName;

    public SaveDataToFileAction( ListUIComponent list, Shell parentShell, BiFunction<String, InstanceDataValues, Serializable> getValue, 
        Function<String,String> getName ) {
        super( list, parentShell, getValue );
        this.getName = getName;
    }

    @Override
    protected Serializable getValue( BiFunction<String, InstanceDataValues, Serializable> getValue ) {
        Serializable ret = null;
        if ( columnKey != null && selection != null ) {
            // Only the first selected element is used, and it must be an InstanceDataValues or the
            // cast throws.
            ret = getValue.apply( columnKey, (InstanceDataValues) selection.getFirstElement() );
        }
        // Null when either no column or no selection is set.
        return ret;
    }
    
    @Override
    protected String getContentName() {
        // An empty name is returned when there is no column key; getName is not called then.
        return Optional.ofNullable( columnKey ).map( ck -> getName.apply( ck ) ).orElse( "" );
    }

}
