package de.bellero.adept2.ui.processvisualisation;

import java.util.List;

import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.ui.palette.FlyoutPaletteComposite;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Builds a palette root with a single selection drawer. It also keeps the flyout palette's dock
 * location, state and width in the activator's preference store.
 */
public class PaletteFactory {

    /**
     * Preference key: Last location of the Palette in the
     * GraphicalEditorWithFlyoutPalette
     */
    private static final String PALETTE_DOCK_LOCATION = "PaletteFactory.Location"; //$NON-NLS-1$
    /**
     * Preference key: Last size of the Palette in the
     * GraphicalEditorWithFlyoutPalette
     */
    private static final String PALETTE_SIZE = "PaletteFactory.Size"; //$NON-NLS-1$
    /**
     * Preference key: Last state of the Palette in the
     * GraphicalEditorWithFlyoutPalette
     */
    private static final String PALETTE_STATE = "PaletteFactory.State"; //$NON-NLS-1$

    /** The palette */
    private PaletteRoot palette = null;

    /** Selection Placeholder */
    private PaletteDrawer selectionDrawer = null;

    /**
     * Constructor
     */
    public PaletteFactory() {

        // create root
        palette = new PaletteRoot();
        palette.setLabel("Selection");

        // resetSelectionDrawer restores this same label.
        selectionDrawer = new PaletteDrawer("no special selection");

        // add drawer
        palette.add(selectionDrawer);

    }

    /**
     * @return the palette root
     */
    public PaletteRoot getRoot() {
        return palette;
    }

    /**
     * @return the selection drawer
     */
    public PaletteDrawer getSelectionDrawer() {
        return selectionDrawer;
    }

    /**
     * this method removes all elements from the selectionDrawer and sets a new
     * label
     */
    public void resetSelectionDrawer() {
        List<?> entries = selectionDrawer.getChildren();
        // The loop iterates over an array copy, so removing entries does not change the collection
        // being iterated.
        for (Object entry : entries.toArray()) {
            selectionDrawer.remove((PaletteEntry) entry);
        }
        selectionDrawer.setLabel("no special selection");
    }

    /**
     * Creates and returns the PalettePreferences.
     *
     * @return Palette preferences
     */
    public static FlyoutPaletteComposite.FlyoutPreferences createPalettePreferences() {
        return new FlyoutPaletteComposite.FlyoutPreferences() {
            private IPreferenceStore getPreferenceStore() {
                // The store is looked up on every call rather than captured when the preferences
                // are created.
                return Activator.getDefault().getPreferenceStore();
            }

            @Override
            public int getDockLocation() {
                // A key that was never stored reads as 0, the preference store's default for
                // integers.
                return getPreferenceStore().getInt(PALETTE_DOCK_LOCATION);
            }

            @Override
            public int getPaletteState() {
                return getPreferenceStore().getInt(PALETTE_STATE);
            }

            @Override
            public int getPaletteWidth() {
                return getPreferenceStore().getInt(PALETTE_SIZE);
            }

            @Override
            public void setDockLocation(int location) {
                // Each setter writes straight into the store, and the matching getter reads it
                // back.
                getPreferenceStore().setValue(PALETTE_DOCK_LOCATION, location);
            }

            @Override
            public void setPaletteState(int state) {
                getPreferenceStore().setValue(PALETTE_STATE, state);
            }

            @Override
            public void setPaletteWidth(int width) {
                getPreferenceStore().setValue(PALETTE_SIZE, width);
            }

        };
    }

}
