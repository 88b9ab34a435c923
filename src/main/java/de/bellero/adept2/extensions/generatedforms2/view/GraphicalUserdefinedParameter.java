package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;

import org.eclipse.swt.widgets.Composite;

/**
 * A "graphical parameter" showing the value of a userdefined data type as text
 */
public class GraphicalUserdefinedParameter extends GraphicalTextParameter {

	/**
	 * Create a new GraphicalUserdefinedParameter
	 * 
	 * @param initialValue
	 *            the initial value
	 * @throws IOException
	 *             if reading the initial value fails
	 */
	public GraphicalUserdefinedParameter(UDTValue initialValue) throws IOException {
		// The UDT content is read as a UTF-8 string. A null value gives empty text, and a read
		// failure aborts construction with IOException.
		super(initialValue != null ? StreamTools.readUtf8String(initialValue.getInputStream()) : "");
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter,
			String initialValue, boolean isNull, boolean editable,
			Composite parent) {
		super.createUIElements(parameter, initialValue, isNull, editable,
				parent);

		// The type label shows the data type together with the UDT name.
		type.setText(CommonTools.getTypeAsString(parameter.getDataType(),
				parameter.getUDTName()));

	}
}
