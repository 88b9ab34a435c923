/*
 * Turns either a palette element class or an AdeptDataType into a new worksheet node. Both
 * generateModelNode overloads first choose a concrete node class, one through the static
 * afModelClassMappings table and the other through a fixed type check. Each then builds the node
 * by reflection through a public constructor taking (AbstractWorksheetNode, ModelObjectCount),
 * passing the given model and count straight through. A missing mapping, a missing constructor or
 * a failing constructor each end in a null result, and any exception is only printed.
 */
package de.bellero.adept2.extensions.formdesigner.model.factory;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsAttachment;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsButton;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsCheckBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsComboBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsCustomControl;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsDate;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsFile;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsGroupBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsImage;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLabel;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLink;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsRadioButton;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsSubtable;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsTextBox;
import de.bellero.adept2.extensions.formdesigner.ui.palette.AbstractPaletteElement;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteAttachment;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteButton;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteCheckBox;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteComboBox;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteCustomControl;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteDate;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteFile;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteGroupBox;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteImage;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteLabel;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteLink;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteRadioButton;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteSubtable;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteTextBox;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class FormNodeFactory 
{
    /**
     * Keyed by palette class and filled once in the static block below. Lookups match the exact
     * Class object, so a subclass of a listed palette class finds no entry.
     */
    public static Map<Class<? extends AbstractPaletteElement>, Class<? extends AbstractWorksheetNode>> afModelClassMappings 
            = new HashMap<Class<? extends AbstractPaletteElement>, Class<? extends AbstractWorksheetNode>>();
    
    /**
     * Registers one node class for each of the fourteen palette classes. This runs at class
     * initialisation, so it finishes before any factory method can be called.
     */
    static
    {
        afModelClassMappings.put(PaletteAttachment.class, WsAttachment.class);
        afModelClassMappings.put(PaletteButton.class, WsButton.class);
        afModelClassMappings.put(PaletteCheckBox.class, WsCheckBox.class);
        afModelClassMappings.put(PaletteComboBox.class, WsComboBox.class);
        afModelClassMappings.put(PaletteCustomControl.class, WsCustomControl.class);
        afModelClassMappings.put(PaletteDate.class, WsDate.class);
        afModelClassMappings.put(PaletteFile.class, WsFile.class);
        afModelClassMappings.put(PaletteGroupBox.class, WsGroupBox.class);
        afModelClassMappings.put(PaletteImage.class, WsImage.class);
        afModelClassMappings.put(PaletteLabel.class, WsLabel.class);
        afModelClassMappings.put(PaletteLink.class, WsLink.class);
        afModelClassMappings.put(PaletteRadioButton.class, WsRadioButton.class);
        afModelClassMappings.put(PaletteSubtable.class, WsSubtable.class);
        afModelClassMappings.put(PaletteTextBox.class, WsTextBox.class);
    }
    
    /**
     * Returns a fresh node for the given palette class, or null. Example: PaletteDate.class maps
     * to WsDate.class, so the result is new WsDate(model, count).
     */
    public static AbstractWorksheetNode generateModelNode(
            Class<? extends AbstractPaletteElement> paletteClass,
            AbstractWorksheetNode model,
            ModelObjectCount count
            )
    {
        
        AbstractWorksheetNode awn = null;
        Class<? extends AbstractWorksheetNode> modelClass = null;
        modelClass = afModelClassMappings.get(paletteClass);
        
        // A palette class that is unmapped or null skips construction and leaves awn null.
        if (modelClass != null)
        {
            try 
            {
                // getConstructor finds only a public constructor with exactly these two parameter
                // types. A node class without one throws NoSuchMethodException, which the catch
                // below turns into a null result.
                Constructor<? extends AbstractWorksheetNode> constructor = modelClass.getConstructor(
                        new Class[]{AbstractWorksheetNode.class, ModelObjectCount.class});
                awn = constructor.newInstance(model, count);
            } 
            catch (Exception e) 
            {
                // Any reflection failure is printed and not rethrown, including an exception
                // thrown inside the node constructor (wrapped in InvocationTargetException), so
                // callers must handle a null result.
                e.printStackTrace();
            }
        }
        
        return awn;
    }
    
    /**
     * Picks a default control for a process data type. STRING, INTEGER, FLOAT and USERDEFINED give
     * a WsTextBox, DATE a WsDate, BOOLEAN a WsCheckBox and URI a WsLink. Any other type, or null,
     * creates nothing and returns null.
     */
    public static AbstractWorksheetNode generateModelNode(
            AdeptDataType dataType,
            AbstractWorksheetNode model,
            ModelObjectCount count)
    {
        AbstractWorksheetNode awn = null;
        Class<? extends AbstractWorksheetNode> modelClass = null;
        
        if (dataType == AdeptDataType.STRING 
                || dataType == AdeptDataType.INTEGER
                || dataType == AdeptDataType.FLOAT
                || dataType == AdeptDataType.USERDEFINED)
            modelClass = WsTextBox.class;
        else if (dataType == AdeptDataType.DATE)
            modelClass = WsDate.class;
        else if (dataType == AdeptDataType.BOOLEAN)
            modelClass = WsCheckBox.class;
        else if (dataType == AdeptDataType.URI)
            modelClass = WsLink.class;
        
        if (modelClass != null)
        {
            try 
            {
                // Uses the same reflective construction and failure handling as the palette
                // overload.
                Constructor<? extends AbstractWorksheetNode> constructor = modelClass.getConstructor(
                        new Class[]{AbstractWorksheetNode.class, ModelObjectCount.class});
                awn = constructor.newInstance(model, count);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return awn;
    }
}
