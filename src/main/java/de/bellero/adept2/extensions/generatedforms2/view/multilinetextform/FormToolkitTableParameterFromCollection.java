/*
 * Shows a Java collection as a one-column table, where each element is a row whose text is the
 * element's toString. dispose closes the initial value before handing over to the superclass. A
 * static helper deserializes a UDTValue's stream into an object and maps read failures to
 * application exceptions.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.util.Collection;

import lombok.SneakyThrows;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitTableParameterFromCollection extends FormToolkitTableParameter<Collection<?>> {

	protected FormToolkitTableParameterFromCollection(Collection<?> initialValue, FormToolkit formToolkit) {
		super(initialValue, formToolkit);
	}

	@Override
	public void dispose() {
		// The superclass dispose runs in finally, so it still runs even when closing the initial
		// value throws.
		try {
			IoTools.closeUnchecked(getInitialValue());
		} finally {
			super.dispose();
		}
	}

	@Override
	protected Object getInput(Collection<?> value) {
		// The collection is passed as is; ArrayContentProvider turns each element into one row.
		return value;
	}

	@SneakyThrows
	protected static Object convertUDTValue(UDTValue value) {
		try (ComponentObjectInputStream ois = new ComponentObjectInputStream(value.getInputStream())) {
			return ois.readObject();
		} catch (IOException e) {
			String errorMessage = "Problems converting the value of a UDTValue to an object when reading from the stream.";
			throw new ApplicationFailedException(errorMessage, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L);
		} catch (ClassNotFoundException e) {
			String errorMessage = "Unable to convert the value of a UDTValue to an object because the corresponding class is not found.";
			throw new ApplicationEnvironmentException(errorMessage, -402200L);
		}
	}

	@Override
	protected IBaseLabelProvider getTableLabelProvider() {
		return new ParameterTableLabelProvider();
	}

	@Override
	protected IContentProvider getContentProvider() {
		return new ArrayContentProvider();
	}

	@Override
	protected String[] getColumnNames() {
		// A single column, matching the one text produced per row.
		return new String[] {"Column 1"};
	}

	class ParameterTableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Gives the same text whatever columnIndex is asked for.
			return element.toString();
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Image getImage(Object element) {
			return null;
		}
	}
}
