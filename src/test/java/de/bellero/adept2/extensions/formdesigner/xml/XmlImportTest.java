/*
 * Builds a form in memory, writes it with XmlExport, reads the text back with XmlImport and
 * compares the imported tree with what was set. The first test covers the form's default locale, a
 * layout, a text box with geometry and a data binding to a database query, and a combo box with a
 * translated static item. The second shows that a node the export cannot place inside a control is
 * left out without losing the controls around it.
 */
package de.bellero.adept2.extensions.formdesigner.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.dataset.DataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSetType;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBQuery;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsComboBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsGroupBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsTextBox;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.LocalisedTextProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DataSetProperties;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A form written by XmlExport is read back by XmlImport with its layouts, controls, data
 * bindings, static items and data sets.
 */
class XmlImportTest
{
	@Test
	void exportedFormIsReadBack() throws Exception
	{
		// The same id goes into the query and into the data set, which is what ties the query to
		// its data set.
		UUID dataSetId = UUID.randomUUID();
		DBQuery query = new DBQuery(UUID.randomUUID(), dataSetId, "customers", "SELECT name FROM customer", null);
		List<DBQuery> queries = new ArrayList<>();
		queries.add(query);
		List<DataSet> dataSets = new ArrayList<>();
		dataSets.add(new DBDataSet(dataSetId, "crm", "sa", "", "crmdb", "localhost", DBDataSetType.H2, queries));

		// The count is passed to every control's constructor; at the end of the test a new control
		// takes its numbered default name from such a count.
		ModelObjectCount count = new ModelObjectCount();
		// The form gets the data set and two locales; the default locale set next, English, is not
		// one of them, and the import must still keep it.
		WsForm form = new WsForm(null, dataSets, new ArrayList<>(), new ArrayList<>(List.of(Locale.GERMANY, Locale.UK)));
		form.setPropertyValue("default locale", Locale.ENGLISH);
		WsLayout layout = new WsLayout(form);
		layout.setPropertyValue("name", "Customer");

		WsTextBox textBox = new WsTextBox(layout, count);
		textBox.setPropertyValue("name", "TextBox7");
		textBox.setPropertyValue("readonly", true);
		// The position lives in the GeometryProperties child, not on the control itself, so it is
		// set and later read there.
		textBox.getChildOfClass(GeometryProperties.class).setPropertyValue("left", 40);
		textBox.getChildOfClass(GeometryProperties.class).setPropertyValue("top", 25);
		AbstractWorksheetNode textData = textBox.getChildOfClass(DataProperties.class);
		textData.setPropertyValue("output parameter", "customerName");
		// The binding holds the DBQuery object itself; after the round trip it has to point at the
		// query of the imported data set, as the checks below require.
		textData.setPropertyValue("databasequery", query);
		textData.setPropertyValue("databasecolumn", "name");

		WsComboBox comboBox = new WsComboBox(layout, count);
		List<Pair<Locale, String>> translations = new ArrayList<>();
		translations.add(new Pair<>(Locale.GERMANY, "Gold (de)"));
		// Static items sit two levels down: in the LocalisedTextProperties child of the combo
		// box's DataProperties child.
		LocalisedTextProperties items = (LocalisedTextProperties) comboBox.getChildOfClass(DataProperties.class)
				.getChildOfClass(LocalisedTextProperties.class);
		items.addStaticItem(new LocalisedText("gold", "Gold", translations));

		// A separate count for the import; the import fills it from the names it reads, which the
		// last check relies on.
		ModelObjectCount importCount = new ModelObjectCount();
		// The full round trip: the form becomes XML text and that text becomes a new, separate
		// form tree.
		WsForm imported = XmlImport.generateModelFromXml(XmlExport.generateXmlFromModel(form), importCount);

		assertEquals(Locale.ENGLISH, imported.getProperty("default locale").getValue());
		List<AbstractWorksheetNode> layouts = imported.getChildsOfClassRecursivly(WsLayout.class);
		assertEquals(1, layouts.size());
		assertEquals("Customer", layouts.get(0).getProperty("name").getStringValue());

		List<AbstractWorksheetNode> textBoxes = imported.getChildsOfClassRecursivly(WsTextBox.class);
		assertEquals(1, textBoxes.size());
		AbstractWorksheetNode importedText = textBoxes.get(0);
		assertEquals("TextBox7", importedText.getProperty("name").getStringValue());
		assertEquals(Boolean.TRUE, importedText.getProperty("readonly").getValue());
		assertEquals(40, importedText.getChildOfClass(GeometryProperties.class).getProperty("left").getIntValue());
		assertEquals(25, importedText.getChildOfClass(GeometryProperties.class).getProperty("top").getIntValue());
		AbstractWorksheetNode importedData = importedText.getChildOfClass(DataProperties.class);
		assertEquals("customerName", importedData.getProperty("output parameter").getStringValue());
		assertEquals("name", importedData.getProperty("databasecolumn").getStringValue());
		// the query is bound to the imported data set's query object, not to a copy of its name
		DBQuery importedQuery = (DBQuery) importedData.getProperty("databasequery").getValue();
		assertEquals(query.getID(), importedQuery.getID());
		DataSetProperties importedDataSets = (DataSetProperties) imported.getChildOfClass(DataSetProperties.class);
		// assertSame proves identity: the binding and the data set share one query object, so a
		// change to the query in the data set is seen by the binding too.
		assertSame(importedQuery, importedDataSets.getAllQueries().get(0));

		AbstractWorksheetNode importedCombo = imported.getChildsOfClassRecursivly(WsComboBox.class).get(0);
		LocalisedTextProperties importedItems = (LocalisedTextProperties) importedCombo.getChildOfClass(DataProperties.class)
				.getChildOfClass(LocalisedTextProperties.class);
		assertEquals(1, importedItems.getLocalisedTexts().size());
		LocalisedText gold = importedItems.getLocalisedTexts().get(0);
		assertEquals("gold", gold.getKey());
		assertEquals("Gold", gold.getValue());
		// Only the first translation is compared, since only one was given: the German locale and
		// its text.
		assertEquals(Locale.GERMANY, gold.getTranslations().get(0).getFirst());
		assertEquals("Gold (de)", gold.getTranslations().get(0).getSecond());

		// names given to new controls do not clash with the imported ones
		WsTextBox added = new WsTextBox(layouts.get(0), importCount);
		assertNotEquals("TextBox7", added.getProperty("name").getStringValue());
		assertEquals("TextBox8", added.getProperty("name").getStringValue());
		// The constructor attaches the new control to the layout passed in.
		assertInstanceOf(WsLayout.class, added.getParent());
	}

	@Test
	void unknownNodeInAControlIsSkipped() throws Exception
	{
		ModelObjectCount count = new ModelObjectCount();
		WsForm form = new WsForm(null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		WsLayout layout = new WsLayout(form);
		WsGroupBox groupBox = new WsGroupBox(layout, count);
		groupBox.setPropertyValue("name", "GroupBox1");
		// a layout is no part of a control; the control export skips it and writes the rest
		new WsLayout(groupBox);
		WsTextBox textBox = new WsTextBox(layout, count);
		textBox.setPropertyValue("name", "TextBox2");

		// A fresh count is enough here, as no control is added after the import.
		WsForm imported = XmlImport.generateModelFromXml(XmlExport.generateXmlFromModel(form), new ModelObjectCount());
		assertEquals("GroupBox1", imported.getChildsOfClassRecursivly(WsGroupBox.class).get(0).getProperty("name").getStringValue());
		assertEquals("TextBox2", imported.getChildsOfClassRecursivly(WsTextBox.class).get(0).getProperty("name").getStringValue());
	}
}
