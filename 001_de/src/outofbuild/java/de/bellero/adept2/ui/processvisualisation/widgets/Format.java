/*
 * Registers label formatters for nodes, control edges and data edges in a UISettings object and
 * sets its layout spacing, in two presets. The nested classes' static loadFormat methods hide
 * rather than override the outer one, so a caller picks a preset by calling it on that class;
 * Format.loadFormat itself changes nothing.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processvisualisation.UISettings;

public abstract class Format {
	
	public static void loadFormat(UISettings settings) {
		// dummy 
	}
	
	public static class SimpleFormatter extends Format {
		
		/**
		 * Bare preset: nodes show only their name, edges and data edges get no label, and spacing
		 * is zero.
		 */
		public static void loadFormat(UISettings settings) {		
			// Add implementations for simple nodes and edges
			settings.addLabelTextFormatter(Node.class, new LabelTextFormatter.SimpleNodeFormatter());
			settings.addLabelTextFormatter(Edge.class, new LabelTextFormatter.NullFormatter());
			settings.addLabelTextFormatter(DataEdge.class, new LabelTextFormatter.NullFormatter());
		
			settings.setHorizontalSpacing(0);
			settings.setVerticalSpacing(0);
		}
	}
	
	public static class DefaultFormatter extends Format {
		/**
		 * Full preset: nodes get name, icons and state, edges get codes or decision labels and
		 * state, with spacing of 100 in both directions.
		 */
		public static void loadFormat(UISettings settings) {
			settings.addLabelTextFormatter(Node.class, new LabelTextFormatter.DefaultNodeFormatter());
			settings.addLabelTextFormatter(Edge.class, new LabelTextFormatter.DefaultEdgeFormatter());
			settings.addLabelTextFormatter(DataEdge.class, new LabelTextFormatter.DataEdgeFormatter());
		
			settings.setHorizontalSpacing(100);
			settings.setVerticalSpacing(100);
		}
	}
}
