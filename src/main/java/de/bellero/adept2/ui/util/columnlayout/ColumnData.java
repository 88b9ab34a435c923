/*
 * Holds the width limits and weight of one column for ColumnLayout, plus package-private flags and
 * scratch values that the layout writes while it runs. All public constructors call the
 * four-argument one. Where an argument is not given, the minimum is 0, the preferred width is -1
 * (packed) and the maximum is Integer.MAX_VALUE, which leaves growth unbounded.
 */
package de.bellero.adept2.ui.util.columnlayout;

/**
 * Layout data of one column for a {@link ColumnLayout}. A width of -1 stands for the packed width
 * of the column. Free space is spread over the columns by their weight, up to their maximum
 * width; a weight of 0 keeps the column at its preferred width.
 */
public class ColumnData {

    /**
     * Lower bound in pixels; it is 0 in every public constructor except the one taking three
     * widths.
     */
    protected int minWidth;
    protected int prefWidth;
    protected int maxWidth;
    /**
     * This is 0 in the constructors without a weight argument, so such columns stay at their
     * preferred width.
     */
    protected float weight;
    /**
     * Starts as true in every constructor; only setUserResizable changes it.
     */
    protected boolean userResizable = true;

    /** Set when the user has resized the column; such a column keeps its width. */
    boolean resizedByUser = false;

    /** Scratch values of {@link ColumnLayout#layout(org.eclipse.swt.widgets.Composite, boolean)}. */
    float temp_sortIndex;
    int temp_columnIndex;

    /**
     * A column at its packed width which does not grow.
     */
    public ColumnData() {
        this(0, -1, Integer.MAX_VALUE, 0.0f);
    }

    /**
     * A column starting at its packed width and growing by the given weight.
     */
    public ColumnData(float weight) {
        this(0, -1, Integer.MAX_VALUE, weight);
    }

    /**
     * A column starting at the given preferred width and growing by the given weight.
     */
    public ColumnData(int prefWidth, float weight) {
        this(0, prefWidth, Integer.MAX_VALUE, weight);
    }

    /**
     * A column growing by the given weight, starting at the given preferred width.
     */
    public ColumnData(float weight, int prefWidth) {
        // Same as ColumnData(int, float) with the arguments swapped, so either order builds the
        // same column.
        this(0, prefWidth, Integer.MAX_VALUE, weight);
    }

    /**
     * A column starting at the given preferred width and growing by the given weight up to the
     * maximum width.
     */
    public ColumnData(int prefWidth, float weight, int maxWidth) {
        this(0, prefWidth, maxWidth, weight);
    }

    /**
     * A column with the given minimum, preferred and maximum width which does not grow.
     */
    public ColumnData(int minWidth, int prefWidth, int maxWidth) {
        this(minWidth, prefWidth, maxWidth, 0.0f);
    }

    protected ColumnData(int minWidth, int prefWidth, int maxWidth, float weight) {
        this.minWidth = minWidth;
        this.prefWidth = prefWidth;
        this.maxWidth = maxWidth;
        this.weight = weight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getPrefWidth() {
        return prefWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public float getWeight() {
        return weight;
    }

    public boolean isUserResizable() {
        return userResizable;
    }

    /**
     * @return this object, so the call can be chained to the constructor
     */
    public ColumnData setUserResizable(boolean userResizable) {
        // Returning this allows new ColumnData(1.0f).setUserResizable(false) as one expression.
        this.userResizable = userResizable;
        return this;
    }
}
