/*
 * Text area that asks its ParameterProvider, each time it is painted, for the parameters that fit
 * the current text and cursor position, and writes one "parameter" tag per entry for the client.
 * Setting a provider requests a repaint, so the provider's list reaches the client without waiting
 * for another change.
 */
package de.bellero.adept2.extensions.formdesigner.widgetset;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import com.vaadin.terminal.PaintException;
import com.vaadin.terminal.PaintTarget;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.TextArea;

/**
 * Multi-line text field that offers parameters to insert at the cursor. The parameters come from
 * a {@link ParameterProvider}, which is asked with the current text and cursor position whenever
 * the field is painted, and are sent to the client as "parameter" tags.
 */
public class RichTextEditField extends TextArea {

	/**
	 * Supplies the parameters that may be inserted into the field.
	 */
	public interface ParameterProvider extends Serializable {
		/**
		 * Returns the parameters to offer for the given text and cursor position; an empty list
		 * sends no tags.
		 */
		public List<Parameter> getParameter(RichTextEditField source, String text, int cursorPosition);
	}

	/**
	 * A parameter offered for insertion: its name, the text inserted and the range of the
	 * current text it replaces.
	 */
	public class Parameter implements Serializable {
		private String name;
		private String value;
		private int startPosition;
		private int endPosition;

		public Parameter(String name, String value, int startPosition, int endPosition) {
			this.name = name;
			this.value = value;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public int getStartPosition() {
			return startPosition;
		}

		public int getEndPosition() {
			return endPosition;
		}
	}

	private ParameterProvider parameterProvider;

	/**
	 * @param parentContainer the container the field is shown in
	 * @param value initial text
	 * @param rows visible rows
	 * @param columns visible columns
	 */
	public RichTextEditField(ComponentContainer parentContainer, String value, int rows, int columns) {
		// The field has no caption; the given text becomes its initial value.
		super(null, value);
		setRows(rows);
		setColumns(columns);
		setSizeFull();
		// Immediate mode sends text changes to the server straight away instead of with a later
		// request.
		setImmediate(true);
	}

	public void setParameterProvider(ParameterProvider parameterProvider) {
		this.parameterProvider = parameterProvider;
		requestRepaint();
	}

	@Override
	public void paintContent(PaintTarget target) throws PaintException {
		super.paintContent(target);
		// A null value is passed on as empty text, so providers never receive null.
		String text = getValue() == null ? "" : getValue().toString();
		List<Parameter> parameters = parameterProvider != null
				? parameterProvider.getParameter(this, text, getCursorPosition())
				: Collections.<Parameter> emptyList();
		// For example, a parameter named "customer" that replaces characters 4 to 7 becomes a tag
		// with name "customer", its value, start 4 and end 7.
		for (Parameter parameter : parameters) {
			target.startTag("parameter");
			target.addAttribute("name", parameter.getName());
			target.addAttribute("value", parameter.getValue());
			target.addAttribute("start", parameter.getStartPosition());
			target.addAttribute("end", parameter.getEndPosition());
			target.endTag("parameter");
		}
	}
}
