/*
 * Binds one WorksheetProperty to a Vaadin edit field created for its type. User edits flow from
 * the field into the property and mark the form as dirty. Property change events flow back into
 * the field. The field is configured for write-through, read-through and immediate mode before its
 * initial value is set.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import com.vaadin.Application;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Field;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.factory.PropertyFieldFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PropertyEditFieldControl implements PropertyChangeListener {

    /**
     * Created once in the constructor and never replaced.
     */
    private Field editField;
    /**
     * Read through getProperty inside the listener, so setProperty redirects later edits to the
     * new property.
     */
    private WorksheetProperty property;

    public PropertyEditFieldControl(WorksheetProperty inProperty) {
        super();
        this.property = inProperty;
        this.editField = PropertyFieldFactory.createFieldBasedOnType(inProperty);
        editField.setWriteThrough(true);
        editField.setReadThrough(true);
        if(editField instanceof AbstractComponent)
            ((AbstractComponent)editField).setImmediate(true);
        // Set before the listener is added, so loading the initial value neither marks the form
        // dirty nor writes back.
        editField.setValue(inProperty.getValue());
        editField.addListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                try {
                    Application application = editField.getApplication();
                    // Only works when the field is attached to an application, and that
                    // application must be a FormDesignerApplication for the cast.
                    if(application != null) ((FormDesignerApplication)application).getFormDesignerControl().setDirty((FormDesignerApplication)application, true);
                    getProperty().setValue(event.getProperty().getValue());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public WorksheetProperty getProperty() {
        return property;
    }

    public void setProperty(WorksheetProperty inProperty) {
        this.property = inProperty;
    }

    /**
     * Vaadin raises a value change when the new value differs from the current one, which sends
     * the value back through the listener into the property and marks the form dirty.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        editField.setValue(evt.getNewValue());
    }

    public Field getEditField() {
        return editField;
    }
}
