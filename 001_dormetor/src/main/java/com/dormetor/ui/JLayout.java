/*
 * A LayoutManager2 that places children in a single row or column. Each child has Constraints: a
 * justification across the axis and a fill along it. They are stored in a table filled by
 * addLayoutComponent(Component, Object), or given defaults during a layout pass. Minimum and
 * preferred sizes are cached until an add, a remove or a constraint change clears them.
 * layoutContainer measures the spare length as the container size minus the preferred size. It
 * hands that space to FILL children in equal shares, or to percentage children in proportion to
 * their weights. Otherwise it shifts the whole run by align.
 */
package com.dormetor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * <code>JustifiedLayout</code> layouts out a list of components either vertically or horizontally.<br>
 * dependencies: <code>{@link Baseline}</code>.
 */
public class JLayout implements LayoutManager2, Cloneable {

    /**
     * Default gap for the no-argument and two-argument constructors; the one-argument constructor
     * uses 0 instead.
     */
    private static final int GAP = 1;

    /** centered in X-axis or Y-axis relative to orientation */
    public static final int CENTER = 0;
    /** left-justified in the X-axis */
    public static final int LEFT = 1;
    /** right-justified in the X-axis */
    public static final int RIGHT = 2;
    /** top-justified in the Y-axis */
    public static final int TOP = 3;
    /** bottom-justified in the Y-axis */
    public static final int BOTTOM = 4;
    /** expand the size of the entry to the size of this layout */
    public static final int EXPAND = 5;
    /** aligned on the baseline in the Y-axis */
    public static final int BASELINE = 6;

    /**
     * A Constraints justification of BASE means the layout-wide justification applies; see
     * getJustification.
     */
    public static final int BASE = -1;

    /** vertical placement */
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    /**
     * As a fill value, FILL means the child adds an equal share of spare pixels to its preferred
     * length. MATCH keeps the preferred length, and a positive value is a proportional weight.
     */
    public static final float FILL = -1.0f;
    public static final float MATCH = 0.0f;

    // justification, gap
    protected int gap;
    protected int justification;
    protected int orientation;
    /**
     * Positions the whole run when no child has a fill. The constructor defaults it to TOP for
     * vertical and LEFT for horizontal.
     */
    protected int align;
    /**
     * When true, each layout pass clears every fill and marks the last child FILL.
     */
    protected boolean lastFill = false;

    // elements
    private Hashtable<Component, Constraints> constraints;

    // cached values
    private Dimension prefSize;
    /**
     * Cached sizes including insets; null means stale. invalidateLayout resets both, and the next
     * query rebuilds them.
     */
    private Dimension minSize;

    /** constructor : orientation is VERTICAL, justification CENTER and gap 1 */
    public JLayout() {
        this(JLayout.VERTICAL, CENTER, GAP);
    }

    /** constructor : gap is set to 0, justification to CENTER */
    public JLayout(int orientation) {
        this(orientation, CENTER, 0);
    }

    /** constructor : gap is set to 1 */
    public JLayout(int oriention, int justification) {
        this(oriention, justification, GAP);
    }

    /** @param oriention : VERTICAL or HORIZONTAL */
    public JLayout(int orientation, int justification, int gap) {
        this(orientation, justification, gap, false);
    }

    /**
     * @param oriention : VERTICAL or HORIZONTAL
     * @param gap : number of pixels seperating components
     * @param lastFill : last component fills the remaining space
     */
    public JLayout(int orientation, int justification, int gap, boolean lastFill) {
        this.orientation = orientation;
        this.justification = justification;
        this.gap = gap;
        this.lastFill = lastFill;
        this.align = orientation == VERTICAL ? TOP : LEFT;
    }

    /** align the component in the space remaining after resizing of components */
    public void setAlign(int align) {
        // Checked only against the orientation at call time. Orientation values other than
        // VERTICAL and HORIZONTAL accept any align.
        if (orientation == VERTICAL) {
            if (align != TOP && align != CENTER && align != BOTTOM)
                throw new IllegalArgumentException(
                        "align should be TOP, CENTER or BOTTOM when orientation is VERTICAL");
        } else if (orientation == HORIZONTAL) {
            if (align != LEFT && align != CENTER && align != RIGHT)
                throw new IllegalArgumentException(
                        "align should be LEFT, CENTER or RIGHT when orientation is HORIZONTAL");
        }
        this.align = align;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public int getGap() {
        return gap;
    }

    /** set default justification for all entries */
    public void setJustification(int justification) {
        this.justification = justification;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getJustification() {
        return justification;
    }

    public void addLayoutComponent(String name, Component comp) {
        invalidateLayout();
    }

    /**
     * Dropping the entry gives a re-added component fresh default constraints.
     */
    public void removeLayoutComponent(Component comp) {
        if (constraints != null)
            constraints.remove(comp);
        invalidateLayout();
    }

    private void invalidateLayout() {
        prefSize = minSize = null;
    }

    public Dimension minimumLayoutSize(Container target) {

        if (minSize == null) {
            Component[] children = target.getComponents();

            minSize = orientation == VERTICAL ? computeVerticalMinOrPrefSize(children, true)
                    : computeHorizontalMinOrPrefSize(children, true);
            Insets insets = target.getInsets();
            // Insets are added once, when the cached size is built.
            minSize.width += insets.left + insets.right;
            minSize.height += insets.top + insets.bottom;
        }
        return minSize;
    }

    public Dimension preferredLayoutSize(Container target) {

        if (prefSize == null) {
            Component[] children = target.getComponents();

            prefSize = orientation == VERTICAL ? computeVerticalMinOrPrefSize(children, false)
                    : computeHorizontalMinOrPrefSize(children, false);
            Insets insets = target.getInsets();
            prefSize.width += insets.left + insets.right;
            prefSize.height += insets.top + insets.bottom;
        }
        return prefSize;
    }

    /**
     * Width is the widest child; height is the sum of the heights plus gaps. Heights 20, 30 and 10
     * with gap 5 give 60 + 2*5 = 70.
     */
    protected Dimension computeVerticalMinOrPrefSize(Component[] children, boolean min) {

        Dimension dim = new Dimension(0, 0);
        for (int i = 0; i < children.length; i++) {
            int minSize = min ? children[i].getMinimumSize().width : children[i].getPreferredSize().width;
            dim.width = Math.max(dim.width, minSize);
            dim.height += min ? children[i].getMinimumSize().height : children[i].getPreferredSize().height;
        }
        // Math.max keeps an empty container at zero gaps instead of a negative total.
        dim.height += gap * Math.max(0, children.length - 1);
        return dim;
    }

    protected Dimension computeHorizontalMinOrPrefSize(Component[] children, boolean min) {

        Dimension dim = new Dimension(0, 0);
        // With BASELINE, the row must fit both the highest part above the common baseline and the
        // deepest part below it. Baselines 10 and 15 with heights of 20 each give maxBaseline 15.
        // The first child then needs 15+20-10 = 25, the second 20, so the height is 25.
        if (justification == BASELINE) {
            // take baseline into account
            int[] baselines = computeBaselines(children);
            int maxBaseline = maxBaseline(baselines);

            for (int i = 0; i < children.length; i++) {
                int minSize = min ? children[i].getMinimumSize().height : children[i]
                        .getPreferredSize().height;
                dim.height = Math.max(dim.height, maxBaseline + minSize - baselines[i]);
                dim.width += min ? children[i].getMinimumSize().width : children[i].getPreferredSize().width;
            }
        }
        else
            for (int i = 0; i < children.length; i++) {
                int minSize = min ? children[i].getMinimumSize().height : children[i]
                        .getPreferredSize().height;
                dim.height = Math.max(dim.height, minSize);
                dim.width += min ? children[i].getMinimumSize().width : children[i].getPreferredSize().width;
            }
        dim.width += gap * Math.max(0, children.length - 1);
        return dim;
    }

    public void layoutContainer(Container target) {

        // Holding the tree lock keeps the child list and sizes from changing mid-layout.
        synchronized (target.getTreeLock()) {

            Insets insets = target.getInsets();
            Dimension tdim = target.getSize();
            Component[] children = target.getComponents();
            Dimension cdim = null;

            // The cached preferred size is copied because the fill loop below subtracts from it.
            Dimension prefSize = new Dimension(preferredLayoutSize(target));

            // An empty container returns before any constraints table is created.
            if (children.length == 0)
                return;

            // Components added through addLayoutComponent(String, Component) get no entry there,
            // so each child without one gets default constraints here.
            if (constraints == null) {
                // all with fill 0
                constraints = new Hashtable<Component, Constraints>();
                for (int i = children.length - 1; i >= 0; i--)
                    constraints.put(children[i], new Constraints());
            }
            else
                for (int i = children.length - 1; i >= 0; i--)
                    if (!constraints.containsKey(children[i]))
                        constraints.put(children[i], new Constraints());

            // Applied on every pass: it resets all fills to MATCH and sets the last child to FILL,
            // overriding fills set through setFill.
            if (lastFill)
                setFill(children[children.length - 1], true);

            // count fill
            int fillCount = 0;
            float sumFill = 0.0f;
            // FILL children are counted. Percentage children have their weights summed and their
            // preferred length removed from prefSize, so that length becomes part of the spare
            // space they share.
            for (int i = children.length - 1; i >= 0; i--) {
                float cfill = constraints.get(children[i]).fill;

                if (cfill == FILL)
                    fillCount++;
                else if (cfill > 0.0f) {
                    sumFill += cfill;
                    if (orientation == VERTICAL)
                        prefSize.height -= children[i].getPreferredSize().height;
                    else
                        prefSize.width -= children[i].getPreferredSize().width;
                }
            }

            if (orientation == VERTICAL) {
                int y = insets.top;
                int x = 0;
                // Spare pixels along the axis; negative when the container is smaller than
                // preferred.
                int extra = tdim.height - prefSize.height;

                // With FILL children, each gets an equal truncated share: 100 spare pixels over 3
                // gives 33 each, and 1 pixel is left unused. With no fills and no weights, the
                // spare space only shifts the start according to align, then becomes 0. With
                // weights, it is kept whole for the proportional split.
                if (fillCount > 0)
                    extra = (int) (extra / (float) fillCount);
                else if (sumFill == 0.0f) {
                    if (align == CENTER)
                        y += extra / 2;
                    else if (align == BOTTOM)
                        y += extra;
                    extra = 0;
                }

                for (int i = 0; i < children.length; i++) {
                    cdim = children[i].getPreferredSize();

                    int just = getJustification(children[i]);
                    switch (just) {
                    case CENTER:
                        // Centred within the width left after the left and right insets.
                        x = insets.left + (tdim.width - insets.left - insets.right - cdim.width) / 2;
                        break;
                    case LEFT:
                    case EXPAND:
                        x = insets.left;
                        break;
                    case RIGHT:
                        x = tdim.width - insets.right - cdim.width;
                        break;
                    }

                    // EXPAND starts at the left inset and stretches across the full inner width.
                    if (just == EXPAND)
                        cdim.width = tdim.width - insets.left - insets.right;

                    // set bounds
                    if (constraints.get(children[i]).fill == FILL)
                        cdim.height += extra;
                    else if (constraints.get(children[i]).fill > 0.0f)
                        cdim.height = (int) (extra / sumFill * constraints.get(children[i]).fill);
                    // Width is clamped to the inner width of the container.
                    children[i].setBounds(x, y, Math.min(cdim.width, tdim.width - insets.left
                            - insets.right), cdim.height);
                    y += cdim.height + gap;
                }
            }

            else { // HORIZONTAL
                int x = insets.left;
                int y = 0;
                int extra = tdim.width - prefSize.width;

                if (fillCount > 0)
                    extra = (int) (extra / (float) fillCount);
                else if (sumFill == 0.0f) {
                    if (align == CENTER)
                        x += extra / 2;
                    else if (align == RIGHT)
                        x += extra;
                    extra = 0;
                }

                int[] baselines = null;
                int maxBaseline = -1;

                // Baselines are computed up front when the layout's own justification is BASELINE,
                // otherwise at the first per-component BASELINE.
                if (justification == BASELINE) {
                    baselines = computeBaselines(children);
                    maxBaseline = maxBaseline(baselines);
                }

                for (int i = 0; i < children.length; i++) {
                    cdim = children[i].getPreferredSize();

                    int just = getJustification(children[i]);
                    switch (just) {
                    case CENTER:
                        // Centred within the height left after the top and bottom insets.
                        y = insets.top + (tdim.height - insets.bottom - insets.top) / 2 - cdim.height / 2;
                        break;
                    case TOP:
                    case EXPAND:
                        y = insets.top;
                        break;
                    case BOTTOM:
                        y = tdim.height - insets.bottom - cdim.height;
                        break;
                    case BASELINE:
                        if (baselines == null) {
                            baselines = computeBaselines(children);
                            maxBaseline = maxBaseline(baselines);
                        }
                        // Places the child so that its baseline lands at insets.top + maxBaseline.
                        y = insets.top + maxBaseline - baselines[i];
                        break;
                    }

                    if (just == EXPAND)
                        cdim.height = tdim.height - insets.top - insets.bottom;

                    // set bounds
                    if (constraints.get(children[i]) == null)
                        System.out.println("herf");
                    // Same fill rules as the vertical branch, applied to width.
                    if (constraints.get(children[i]).fill == FILL)
                        cdim.width += extra;
                    else if (constraints.get(children[i]).fill > 0.0f)
                        cdim.width = (int) (extra / sumFill * constraints.get(children[i]).fill);

                    children[i].setBounds(x, y, cdim.width, cdim.height);
                    x += cdim.width + gap;

                }
            }
        }
    }

    /**
     * The component must already have a constraints entry. Addition with a constraint object or a
     * layout pass creates one.
     */
    private int getJustification(Component c) {
        int j = constraints.get(c).justification;
        return j == BASE ? justification : j;
    }

    /** set constraints for the component c */
    public void setConstraints(Component c, Constraints cons) {
        // The constraints table must already exist; addLayoutComponent(Component, Object) or a
        // layout pass creates it.
        constraints.put(c, cons);
    }

    /** set justification of the component c */
    public void setJustification(Component c, int justification) {
        // Needs an existing entry for c; the cached sizes are cleared afterwards.
        constraints.get(c).justification = justification;
        invalidateLayout();
    }

    /**
     * Gives priority to the given c when surplus pixels need to be assigned
     * to each component.
     * @param exclusive : if true, all other components' fill will be set to false
     */
    public void setFill(Component c, boolean exclusive) {
        // Exclusive mode resets every entry to MATCH before marking c, so c is the only FILL
        // child.
        if (exclusive)
            clearFills();
        constraints.get(c).fill = FILL;
    }

    private void clearFills() {
        for (Constraints c : constraints.values())
            c.fill = MATCH;
    }

    /** set fill percentage of the component c */
    public void setFill(Component c, float fill) {
        // The weight counts relative to the sum of all positive weights in the same layout.
        constraints.get(c).fill = fill;
        invalidateLayout();
    }

    public void removeFill(Component c) {
        constraints.get(c).fill = MATCH;
        invalidateLayout();
    }

    /**
     * Gives priority to the last component.<br>
     * The last component fills the remaining space, fills of the other components are cleared
     */
    public void setLastFill(boolean fill) {
        lastFill = fill;
        invalidateLayout();
    }

    public String toString() {
        return "JustifiedLayout[orientation=" + (orientation == VERTICAL ? "vert" : "hori")
                + ", justification=" + justification + " ,gap=" + gap + "]";
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        invalidateLayout();

        if (constraints == null)
            constraints = new Hashtable<Component, Constraints>();

        // The constraint type decides the entry. Boolean gives FILL or MATCH with the layout's
        // justification. Integer sets the justification and Float a fill weight. A Constraints
        // object is stored as given, and null gives defaults. Any other type is rejected.
        if (constraint instanceof Boolean) {
            boolean fill = (Boolean) constraint;
            addLayoutComponent(comp, new Constraints(BASE, fill ? FILL : MATCH));
        }
        else if (constraint instanceof Integer) {
            addLayoutComponent(comp, new Constraints((Integer) constraint));
        }
        else if (constraint instanceof Float) {
            addLayoutComponent(comp, new Constraints((Float) constraint));
        }
        else if (constraint instanceof Constraints) {

            // warn in case mixing percent and fill
            boolean hasFill = false;
            boolean hasPercent = false;
            // Mixing is warned about because, when FILL children exist, the spare space is first
            // divided by their count. Percentage children then split only that per-fill share.
            for (Constraints c : constraints.values()) {
                hasFill |= c.fill == FILL;
                hasPercent |= c.fill > 0;
            }
            if (hasFill && ((Constraints) constraint).fill > 0)
                System.out.println("Warning : mixing fill/percent");
            if (hasPercent && ((Constraints) constraint).fill == FILL)
                System.out.println("Warning : mixing fill/percent");

            constraints.put(comp, (Constraints) constraint);
        }
        else if (constraint != null)
            throw new IllegalArgumentException("bad constraint for JustifiedLayout : " + constraint);
        else
            constraints.put(comp, new Constraints(BASE, MATCH));
    }

    /**
     * Both alignment values are fixed at 0 for any container.
     */
    public float getLayoutAlignmentX(Container target) {
        return 0;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0;
    }

    public void invalidateLayout(Container target) {
        invalidateLayout();
    }

    /**
     * The maximum size is the same as the preferred size, cached in the same object.
     */
    public Dimension maximumLayoutSize(Container target) {
        return preferredLayoutSize(target);
    }

    /** @return the max of a lists of baselines */
    public static int maxBaseline(int[] vals) {
        // An empty array gives 0.
        if (vals.length == 0)
            return 0;

        int res = vals[0];
        for (int i = 1; i < vals.length; i++)
            res = Math.max(res, vals[i]);
        return res;
    }

    /** @return a list of baselines of a lists of components */
    public static int[] computeBaselines(Component[] children) {
        int[] res = new int[children.length];
        for (int i = 0; i < children.length; i++)
            res[i] = getBaseline(children[i]);
        return res;
    }

    /** @return the baseline of a component */
    public static int getBaseline(Component c) {
        // Tried in order: the Baseline interface, then Component.getBaseline at the preferred
        // size, then the font's maximum ascent.
        if (c instanceof Baseline)
            return ((Baseline) c).getBaseline();

        Dimension d = c.getPreferredSize();
        // Component.getBaseline rejects negative sizes; here a zero height is skipped too. A
        // result of -1 means the component has no baseline.
        if (d.width >= 0 && d.height > 0) {
            int baseline = c.getBaseline(d.width, d.height);
            if (baseline != -1)
                return baseline;
        }

        // normal component
        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(c.getFont());
        // Fallback estimate: the font's maximum ascent, plus the top inset for containers so that
        // a border is counted.
        int baseline = fm.getMaxAscent();

        // + top of border
        if (c instanceof Container)
            baseline += ((Container) c).getInsets().top;

        return baseline;
    }

    /**
     * Object.clone is shallow, so the copy shares the constraints table and cached Dimension
     * objects with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** constraints for one component */
    public static class Constraints {

        /**
         * BASE defers to the layout's own justification.
         */
        int justification;
        /**
         * FILL, MATCH, or a positive proportional weight.
         */
        float fill;

        /** layout justification and no fill */
        public Constraints() {
            this(BASE, MATCH);
        }

        /** no fill */
        public Constraints(int justification) {
            this(justification, MATCH);
        }

        /** layout justification */
        public Constraints(float fill) {
            this(BASE, fill);
        }

        public Constraints(int justification, float fill) {
            this.justification = justification;
            this.fill = fill;
        }

        public String toString() {
            return "Constraints[justification=" + justification + ", fill=" + fill + "]";
        }
    }

}
