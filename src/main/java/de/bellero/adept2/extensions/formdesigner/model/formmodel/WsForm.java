package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.dataset.DataSet;
import de.bellero.adept2.extensions.formdesigner.model.properties.JavaScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.LocalisedTextProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.ScriptsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.SupportedLocalisationsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.VBScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DataSetProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableProperties;
import de.bellero.adept2.extensions.formdesigner.model.subtable.Subtable;

import java.util.List;
import java.util.Locale;

/**
 * Realizes the Adept Worksheet representation for the root worksheet properties
 * 
 *
 */
public class WsForm extends AbstractWorksheetNode {

	/**
	 * Construct with parent node.
	 * 
	 * @param parent
	 */
	public WsForm(AbstractWorksheetNode parent, List<DataSet> dataSets, List<Subtable> subtables, List<Locale> supportedLocals) {
		// Root node of the worksheet. It has no numbered name, unlike WsControl nodes.
		super(parent);
		setNodeContextName("Worksheet");
		
		addProperty("version", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "1.0.0.0");
		addProperty("gridalign", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 5);
		// Forms start with German as the default locale.
		addProperty("default locale", WorksheetPropertyConstants.WorksheetPropertyType.LOCALE, Locale.GERMAN);
		// Resets the tab order counter shared with controls. Each control takes the current value
		// and then increments it, so controls created after this form count from 0.
		tabIndex = 0; // Initialize tabindex counter with 0
		
		// add script nodes
		JavaScriptProperties jscript = new JavaScriptProperties(this);
		// Every child property node built below is attached to this form and reports its changes
		// to it.
		jscript.addChangeListener(this);

		VBScriptProperties vbScript = new VBScriptProperties(this);
		vbScript.addChangeListener(this);

		ScriptsProperties script = new ScriptsProperties(this);
		script.addChangeListener(this);

		// add properties nodes
		SupportedLocalisationsProperties localisations = new SupportedLocalisationsProperties(this, supportedLocals);
		localisations.addChangeListener(this);

		LocalisedTextProperties localisedTextProperties = new LocalisedTextProperties(this, null, "Messages");
		
		localisedTextProperties.addChangeListener(this);

		// add data sets and subtables
		DataSetProperties data = new DataSetProperties(this, dataSets);
		data.addChangeListener(this);

		SubtableProperties sub = new SubtableProperties(this, subtables);
		sub.addChangeListener(this);
		
	}
	
	/**
	 * When a layout is removed, the "tab" values of the remaining layouts are renumbered by their
	 * position in the recursive WsLayout list. For example, three remaining layouts get 0, 1 and 2.
	 * The actual removal is left to the superclass.
	 */
	@Override
	public boolean removeChildNode(AbstractWorksheetNode child) {
		// adjust layout tab property values
		if(child instanceof WsLayout) {
			List<AbstractWorksheetNode> layouts = getChildsOfClassRecursivly(WsLayout.class);
			int tab = 0;
			for(int i = 0;i<layouts.size();i++) {
				AbstractWorksheetNode layout = layouts.get(i);
				if(layout != child) {
					layout.getProperty("tab").setValue(tab++);
				}
			}
		}	
		
		return super.removeChildNode(child);
	}
}
