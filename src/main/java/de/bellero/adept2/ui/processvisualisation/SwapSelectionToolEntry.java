package de.bellero.adept2.ui.processvisualisation;

import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionDefinition;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionGroup;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.PanningSelectionTool;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * ToolEntry for the palette
 */
public class SwapSelectionToolEntry extends ToolEntry {

	/**
	 * Static inner class SwapSelectionTool
	 */
	public static class SwapSelectionTool extends PanningSelectionTool {

		/** The selection definition */
		private SelectionDefinition definition = null;

		/** The selection group */
		private SelectionGroup group = null;

		/** Need to toggle back on focus lost */
		private static boolean needToToggleBack = false;

		/**
		 * Constructor
		 *
		 * @param group The selection group
		 * @param definition         The selection definition
		 */
		SwapSelectionTool(SelectionGroup group, SelectionDefinition definition) {
			super();

			this.definition = definition;
			this.group = group;
		}

		@Override
		public void focusLost(FocusEvent event, EditPartViewer viewer) {
			// needToToggleBack is static and shared by all tools. Losing focus undoes a pending
			// SHIFT switch once, since the matching keyUp may never arrive.
			if (needToToggleBack) {
				needToToggleBack = false;
				group.switchActiveSelection();
			}
		}

		@Override
		public void mouseDown(MouseEvent e, EditPartViewer viewer) {

			// middle-button click?
			if (e.button == 2) {
				// swap active selection in the group
				group.switchActiveSelection();

			} else {
				// determine selected edit part and forward this to selection group
				EditPart editPart = viewer.findObjectAt(new Point(e.x, e.y));
				if (editPart instanceof IProcessEditPart) {
					// The flag is true only for a left click with Ctrl as the only modifier. If
					// another modifier is also down, the stateMask comparison fails.
					group.getParent().editPartClicked((IProcessEditPart) editPart, e.stateMask == SWT.CTRL && e.button == 1);
				}
			}
		}

		@Override
		public void keyDown(KeyEvent evt, EditPartViewer viewer) {
			// SHIFT down
			if (SWT.SHIFT == evt.keyCode && !needToToggleBack) {
				// Pressing SHIFT switches the active selection. Releasing SHIFT or losing focus
				// switches it back.
				needToToggleBack = true;
				group.switchActiveSelection();
			}

			if (SWT.CTRL == evt.keyCode) {
				// The cursor is set on the whole shell while Ctrl is held. keyUp resets it to the
				// default.
				viewer.getControl().getShell().setCursor(SharedCursors.CURSOR_TREE_ADD);
			}

			// Base key handling runs after the swap, so panning and selection keys keep working.
			super.keyDown(evt, viewer);
		}

		@Override
		public void keyUp(KeyEvent evt, EditPartViewer viewer) {
			// SHIFT up
			if (SWT.SHIFT == evt.keyCode && needToToggleBack) {
				// The selection switches back only if keyDown switched it.
				needToToggleBack = false;
				group.switchActiveSelection();
			}

			if (SWT.CTRL == evt.keyCode) {
				viewer.getControl().getShell().setCursor(null);
			}

			super.keyUp(evt, viewer);
		}

		@Override
		public void activate() {
			super.activate();
			// Activating the tool makes its definition the group's active selection.
			group.setActivSelection(definition);
		}
	}

	/**
	 * Static inner class ColorImageDescriptor
	 */
	private static class ColorImageDescriptor extends ImageDescriptor {

		/** The image data */
		private final ImageData image;

		/**
		 * Constructor
		 *
		 * @param color The color
		 */
		public ColorImageDescriptor(Color color) {
			// A one-color palette at depth 1 gives a 16x16 swatch in which every pixel has the
			// given color.
			RGB[] rgb = new RGB[] { new RGB(color.getRed(), color.getGreen(), color.getBlue()) };
			PaletteData palette = new PaletteData(rgb);
			image = new ImageData(16, 16, 1, palette);

			// This is the index of the only palette entry, 0.
			int pixelValue = palette.getPixel(rgb[0]);
			for (int x = 0; x < 16; x++) {
				for (int y = 0; y < 16; y++) {
					image.setPixel(x, y, pixelValue);
				}
			}
		}

		@Override
		public ImageData getImageData() {
			return image;
		}
	}

	/** Cache for descriptors (there may not be too many) */
	private static Map<Color, ImageDescriptor> descCache = new HashMap<>();

	/** The selection group */
	private SelectionGroup group;

	/** The selection definition */
	private SelectionDefinition definition;

	/** The tool */
	private SelectionTool tool;

	/**
	 * Constructor
	 *
	 * @param group The selection group
	 * @param definition         The selection definition
	 */
	public SwapSelectionToolEntry(SelectionGroup group, SelectionDefinition definition) {
		// No icons are passed here; they are set below once the descriptor is known.
		super(definition.getName(), definition.getDescription(), null, null);

		ImageDescriptor icon;
		if (definition.getColor() != null) {
			// One descriptor is shared per color in a static map that is never cleared. A
			// definition without a color uses the gray swatch.
			icon = descCache.get(definition.getColor());

			if (icon == null) {
				icon = new ColorImageDescriptor(definition.getColor());
				descCache.put(definition.getColor(), icon);
			}
		} else {
			icon = descCache.get(ColorConstants.gray);

			if (icon == null) {
				icon = new ColorImageDescriptor(ColorConstants.gray);
				descCache.put(ColorConstants.gray, icon);
			}
		}

		setSmallIcon(icon);
		setLargeIcon(icon);

		this.group = group;
		this.definition = definition;
	}

	/**
	 * @return The group
	 */
	public SelectionGroup getGroup() {
		return group;
	}

	/**
	 * @return The selection definition
	 */
	public SelectionDefinition getDefinition() {
		return definition;
	}

	@Override
	public Tool createTool() {
		// The tool is created on first use and then reused, so every call returns the same tool
		// for this entry.
		if (tool == null) {
			tool = new SwapSelectionTool(group, definition);
		}
		return tool;
	}
}
