/*
 * Builds the Vaadin editor field for one worksheet property, choosing the widget from the
 * property's WorksheetPropertyType. A TextField is the default and is kept, sometimes with
 * validators, for types without their own branch. Fixed-choice types are replaced by NativeSelect
 * lists of display names or enum constants. Every returned field is stretched to full width, and
 * getDescriptionForProperty supplies a placeholder description text.
 */
package de.bellero.adept2.extensions.formdesigner.model.factory;

import com.vaadin.data.Validator;
import com.vaadin.data.validator.IntegerValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.Field;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSetType;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.properties.ScriptsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.Alignment;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.FillModeType;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.ScriptEventActionType;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.ScriptEventType;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableDataType;
import de.bellero.adept2.extensions.formdesigner.ui.base.LocaleNativeSelect;

public class PropertyFieldFactory {

	
	public static Field createFieldBasedOnType(WorksheetProperty property){
		Field createdField = null;
		Object value = property.getValue();
		WorksheetPropertyType type = property.getType();
		
		// This is the field for any type not matched below. The FLOAT, INTEGER and
		// HEXADECIMAL_INTEGER branches add validators to this same TextField.
		createdField = new TextField();
		
		   
		    // The current property value is read only in this branch, to preselect the matching
		    // Boolean item.
		    if(type==WorksheetPropertyType.BOOLEAN){
				NativeSelect s = new NativeSelect();
				s.addItem(false);
				s.addItem(true);
				s.select(value);
				s.setRequired(true);
				s.setNullSelectionAllowed(false);
					
				createdField = s;
		     } 
			else if(type == WorksheetPropertyType.SQL_STRING){
					createdField = new TextArea();
			} 
			else if (type==WorksheetPropertyType.FLOAT) {
				// Requires digits, one separator, then digits. '13,00' and '13.5' pass, while '13'
				// and '.5' fail because both sides need at least one digit.
				Validator floatValidator = new RegexpValidator("^[0-9]+[,|.][0-9]+$",
						"Float values must be entered like this: 13,00.\n"
								+ " Regex used: ^[0-9]+[,|.][0-9]+$");
				createdField.addValidator(floatValidator);
			} 
			else if (type==WorksheetPropertyType.INTEGER) {
				// Unlike the FLOAT and hex fields, integer fields are also marked required, so an
				// empty entry fails validation.
				Validator intValidator = new IntegerValidator(
						"This has to be an integer!");
				createdField.addValidator(intValidator);
				createdField.setRequired(true);
			} 
			else if (type==WorksheetPropertyType.LOCALE) {
				createdField = new LocaleNativeSelect();
			} 
			else if (type==WorksheetPropertyType.ALIGNMENT) {
				// Preselects LEFT, the first entry, regardless of the property's stored value.
				String[] actions = { Alignment.LEFT.displayName(),
						Alignment.CENTER.displayName(),
						Alignment.RIGHT.displayName() };
				NativeSelect s = new NativeSelect();
				for (int i = 0; i < actions.length; i++)
					s.addItem(actions[i]);
				s.select(actions[0]);
				s.setRequired(true);
				s.setNullSelectionAllowed(false);
				createdField = s;
			} 
			else if (type==WorksheetPropertyType.HEXADECIMAL_INTEGER) {
				// Needs exactly eight characters from the class, so '1234ABCD' passes, but
				// '1234abcd' (lowercase) and '123ABCD' (seven characters) fail.
				Validator hexValidator = new RegexpValidator(
						"^[A-F|0-9]{8}$",
						"Hex values must be entered like this: 1234ABCD.\n"
								+ " Regex used: ^[A-F|0-9]{8}$");
				createdField.addValidator(hexValidator);
			} 
			else if (type==WorksheetPropertyType.EVENT_ACTION_TYPE) {
				// The check looks one and two levels above the property's parent node. A script
				// counts as a form script only when that parent's parent is a ScriptsProperties
				// whose own parent is the WsForm. Either list preselects its first entry.
				String[] actions;
				// form scripts get form events, all others get control events
				if (property.getParentNode().getParent() instanceof ScriptsProperties
						&& property.getParentNode().getParent().getParent() instanceof WsForm) {
					actions = new String[] { ScriptEventType.ONLOAD.displayName(),
							ScriptEventType.ONSUBMIT.displayName(),
							ScriptEventType.ONSUSPEND.displayName() };
				} else {
					actions = new String[] { ScriptEventType.ONCLICK.displayName(),
							ScriptEventType.ONDBCLICK.displayName(),
							ScriptEventType.ONCHANGE.displayName(),
							ScriptEventType.ONFOCUS.displayName(),
							ScriptEventType.ONBLUR.displayName() };
				}
				NativeSelect s = new NativeSelect();
				for (int i = 0; i < actions.length; i++)
					s.addItem(actions[i]);
				s.select(actions[0]);
				s.setNullSelectionAllowed(false);
				s.setRequired(true);
				createdField = s;
			} 
			else if (type==WorksheetPropertyType.EVENT_ACTION_ACTIONTYPE) {
				String[] actions = { ScriptEventActionType.SCRIPT.displayName(),
						ScriptEventActionType.RELOAD.displayName()};
				NativeSelect s = new NativeSelect();
				for (int i = 0; i < actions.length; i++)
					s.addItem(actions[i]);
				s.select(actions[0]);
				s.setRequired(true);
				s.setNullSelectionAllowed(false);
				createdField = s;
			} 
			else if (type==WorksheetPropertyType.QUERY_SELECT) {
				// The three select-type branches create empty lists with null selection allowed.
				// This factory adds no items to them.
				NativeSelect s = new NativeSelect();
				s.setNullSelectionAllowed(true);
				createdField = s;
			} 
			else if (type==WorksheetPropertyType.SUBTABLE_SELECT) {
				NativeSelect s = new NativeSelect();
				s.setNullSelectionAllowed(true);
				createdField = s;
			} 
			else if (type==WorksheetPropertyType.SUBTABLE_COLUMN_SELECT) {
				NativeSelect s = new NativeSelect();
				s.setNullSelectionAllowed(true);
				createdField = s;
			} 
			else if (type==WorksheetPropertyType.FILL_MODE) {
				String[] actions = { FillModeType.STATIC.displayName(),
						FillModeType.DATABASE.displayName() };
				NativeSelect s = new NativeSelect();
				for (int i = 0; i < actions.length; i++)
					s.addItem(actions[i]);
				s.select(actions[0]);
				s.setRequired(true);
				s.setNullSelectionAllowed(false);
				createdField = s;
			} 
			else if (type==WorksheetPropertyType.SUBTABLE_DATA_TYPE) {
				NativeSelect s = new NativeSelect();
				// Lists every SubtableDataType constant as an enum item rather than a display
				// string, and preselects STRING.
				for (SubtableDataType dt : SubtableDataType.values()) {
					s.addItem(dt);
				}
				s.select(SubtableDataType.STRING);
				s.setRequired(true);
				s.setNullSelectionAllowed(false);
				createdField = s;
			} 
			else if (type==WorksheetPropertyType.DATA_SET_TYPE) {
				DBDataSetType[] actions = DBDataSetType.values();
				NativeSelect s = new NativeSelect();
				for (int i = 0; i < actions.length; i++)
					s.addItem(actions[i]);
				// The stored string must equal a DBDataSetType constant name. Otherwise valueOf
				// throws IllegalArgumentException, or NullPointerException for null, and nothing
				// in this method catches it.
				s.select(DBDataSetType.valueOf(property.getStringValue()));
				s.setRequired(true);
				s.setNullSelectionAllowed(false);
				createdField = s;
			}
		
		// This applies to every branch, since each one leaves a non-null field in createdField.
		createdField.setWidth("100%");
		
		return createdField;
	}
	
	/**
	 * Appends a fixed sentence, so 'width' becomes 'width: No further Description currently.'
	 */
	public static String getDescriptionForProperty(String propertyName){
		return propertyName+ ": No further Description currently.";
	}
}
