/*
 * Maps a worksheet model node to the view that draws it, by choosing the view class from the
 * node's runtime type. Each created view is built with the given parent view, the node and the
 * application, and then gets the given change listener before it is returned. Nodes with no
 * matching view class, including property nodes, yield null and receive no listener.
 */
package de.bellero.adept2.extensions.formdesigner.model.factory;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsAttachment;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsButton;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsCheckBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsComboBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsCustomControl;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsDate;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsFile;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsGroupBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsImage;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLabel;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLink;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsRadioButton;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsSubtable;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsTextBox;
import de.bellero.adept2.extensions.formdesigner.model.properties.AbstractPropertyNode;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.AbstractWorksheetView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsAttachmentView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsButtonView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsCheckboxView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsComboBoxView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsCustomControlView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsDateView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsFileView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsFormView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsGroupBoxView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsImageView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsLabelView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsLinkView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsRadioButtonView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsSubtableView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsTabView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsTextBoxView;

import java.beans.PropertyChangeListener;

/**
 * Creates the worksheet views for the worksheet model nodes
 *
 */
public class WsViewFactory {

	/**
	 * Tests the node against each model class in a fixed order, and the first branch that matches
	 * decides the view. If a node class were a subclass of two of the tested classes, the earlier
	 * test would win, so reordering the branches can change which view is built. Callers must
	 * handle a null result. A null node fails every instanceof test and also gives null.
	 */
	public static AbstractWorksheetView getViewElement(AbstractWorksheetView parent, AbstractWorksheetNode node, FormDesignerApplication application,
			PropertyChangeListener changeListener) {
		// Decide which element will be created
		AbstractWorksheetView element = null;
		// Each view constructor takes the node as an AbstractWorksheetNode, so the view does its
		// own narrowing. The factory only picks the class.
		if (node instanceof WsButton) {
			element = new WsButtonView(parent, node, application);

		} else if (node instanceof WsForm) {
			element = new WsFormView(parent, node, application);

		} else if (node instanceof WsLayout) {
			// A WsLayout node is drawn by WsTabView, so the view name does not follow the model
			// name here.
			element = new WsTabView(parent, node, application);

		} else if (node instanceof WsTextBox) {
			element = new WsTextBoxView(parent, node, application);

		} else if (node instanceof WsCheckBox) {
			element = new WsCheckboxView(parent, node, application);

		} else if (node instanceof WsRadioButton) {
			element = new WsRadioButtonView(parent, node, application);
			
		} else if (node instanceof WsComboBox) {
			element = new WsComboBoxView(parent, node, application);

		} else if (node instanceof WsDate) {
			element = new WsDateView(parent, node, application);

		} else if (node instanceof WsLabel) {
			element = new WsLabelView(parent, node, application);

		} else if (node instanceof WsGroupBox) {
			element = new WsGroupBoxView(parent, node, application);

		} else if (node instanceof WsCustomControl) {
			element = new WsCustomControlView(parent, node, application);

		} else if (node instanceof WsAttachment) {
			element = new WsAttachmentView(parent, node, application);
			
		} else if (node instanceof WsFile) {
			element = new WsFileView(parent, node, application);
			
		} else if (node instanceof WsImage) {
			element = new WsImageView(parent, node, application);
			
		} else if (node instanceof WsLink) {
			element = new WsLinkView(parent, node, application);
			
		} else if (node instanceof WsSubtable) {
			element = new WsSubtableView(parent, node, application);
			
		} else if (node instanceof AbstractPropertyNode) {
			// Property nodes such as geometry or data settings are children of model nodes but
			// have no worksheet view. Returning here skips the listener step below.
			return null;
		} else {
			// Any unhandled node type also gives null. This return is needed because element is
			// still null at this point, and reaching the listener call would throw a
			// NullPointerException.
			return null;
		}
		
		// Only reached with a non-null view. Registering the listener before returning means the
		// caller never gets a view that is not yet wired.
		element.addChangeListener(changeListener);
		return element;
	}

}
