package sytavio.auxs;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Lays out a container's children in one row or column. Along the main axis it sizes them from
 * their preferred, minimum and maximum sizes, and across it by a rule chosen with flags. Flag and
 * helper names use "width" for the size along the axis and "height" for the size across it;
 * getWidth, getHeight, setX and setY swap the real coordinates for a Y_AXIS layout. Each pass runs
 * calculateSizes to cache summed and largest sizes. layoutContainer then sets the along-axis
 * widths by filling glue or by scaleUp/scaleDown, and places each child by its cross-axis
 * alignment.
 */
public class BetterBoxLayout implements LayoutManager
{
    /**
     * When true, calculateSizes and layoutContainer print sizes and positions to standard output.
     */
    public boolean debug;

    /**
     * Axis bits; checkFlags rejects both together and falls back to X_AXIS when neither is set.
     */
    public static final int X_AXIS = 1;
    public static final int Y_AXIS = 2;

    /**
     * Each WIDTH constant shares its bit with the HEIGHT constant of the same name, so either
     * spelling selects the same option. MINIMUM, PREFERRED, MAXIMUM and CONTAINER choose the
     * cross-axis size in getCompReqHeight, and CLIPPED caps that size at the container.
     */
    public static final int MINIMUM_HEIGHT = 1 << 2;
    public static final int MINIMUM_WIDTH = 1 << 2;
    public static final int PREFERRED_HEIGHT = 1 << 3;
    public static final int PREFERRED_WIDTH = 1 << 3;
    public static final int MAXIMUM_HEIGHT = 1 << 4;
    public static final int MAXIMUM_WIDTH = 1 << 4;
    public static final int CONTAINER_HEIGHT = 1 << 5;
    public static final int CONTAINER_WIDTH = 1 << 5;
    public static final int CLIPPED_HEIGHT = 1 << 6;
    public static final int CLIPPED_WIDTH = 1 << 6;
    /**
     * When set, invisible children are left out of the size sums and are neither sized nor
     * positioned.
     */
    public static final int IGNORE_HIDDEN = 1 << 7;

    /**
     * Used by the no-argument constructor: children take their preferred cross-axis size, clipped
     * to the container.
     */
    private int m_Flags = X_AXIS + PREFERRED_WIDTH + CLIPPED_WIDTH;
    private boolean m_MaximizeNonAxis = true;
    /**
     * Filled by calculateSizes in real coordinates: along the axis each is a sum over the
     * children, across it the largest child value.
     */
    private Dimension m_MinSize = null;
    private Dimension m_MaxSize = null;
    private Dimension m_PreferredSize = null;
    /**
     * The container this layout is bound to, set on first use by checkContainer.
     */
    private Container m_Container;

    /**
     * Default flags are X_AXIS | PREFERRED_WIDTH | CLIPPED_WIDTH
     */
    public BetterBoxLayout()
    {
    }

    /**
     * Create a layout with given flags.
     * <p/>
     * To specify X vs Y direction, use X_AXIS or Y_AXIS
     * <p/>
     * To specify which major axis to use, use MINIMUM_WIDTH for example. The axis specified by these constants is the
     * major axis. Only one major axis can be specified at a time.
     * <p/>
     * If the options CONTAINER_WIDTH or CONTAINER_HEIGHT are specified, then the result will at least occupy all the
     * available space.
     * <p/>
     * The CLIPPED_WIDTH and CLIPPED_HEIGHT options are used to extends the given major axis to the container. If the
     * container is not as large as the major axis then the major axis sizes are compressed to fit the container.
     *
     * @param flags
     */
    public BetterBoxLayout(int flags)
    {
        // All validation and storage happen in checkFlags; an invalid combination throws
        // IllegalArgumentException from here.
        checkFlags(flags);
    }

    /**
     * Checks the flags, fills in the default axis and sizing rule, and stores the result.
     */
    private void checkFlags(int flags)
    {
        // only one of these bits can be set
        if ((((flags & X_AXIS) != 0) && ((flags & Y_AXIS) != 0)))
        {
            throw new IllegalArgumentException();
        }
        if ((((flags & X_AXIS) == 0) && ((flags & Y_AXIS) == 0)))
        {
            flags |= X_AXIS; // default to x axis
        }

        // Counts the cross-axis sizing rules that are set; at most one may be used, and none means
        // PREFERRED. For example, MINIMUM_HEIGHT | MAXIMUM_HEIGHT gives a mask of 2 and is
        // rejected.
        int mask = 0;
        if ((flags & MINIMUM_HEIGHT) != 0)
        {
            mask++;
        }

        if ((flags & PREFERRED_HEIGHT) != 0)
        {
            mask++;
        }

        if ((flags & MAXIMUM_WIDTH) != 0)
        {
            mask++;
        }

        if ((flags & CONTAINER_HEIGHT) != 0)
        {
            mask++;
        }

        if (mask == 0)
        {
            flags |= PREFERRED_WIDTH;
        }

        if (mask > 1)
        {
            throw new IllegalArgumentException();
        }
        m_Flags = flags;
    }

    /** This class does not support sharing between containers */
    private void checkContainer(Container container)
    {
        // The first container seen is bound; later calls with that same container pass, and any
        // other container throws AWTError.
        if ((m_Container != null) && (m_Container != container))
        {
            throw new java.awt.AWTError("BetterBoxLayout can't be shared");
        }
        m_Container = container;
    }

    /**
     * Nothing is tracked per child, because every pass reads the children straight from the
     * container.
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    /**
     * Calculate a few sizes in one pass through the children of a container. Currently the 3 sizes calculated are
     * minimum, preferred and maximum size.
     *
     * @param container
     */
    private void calculateSizes(Container container)
    {
        // Recreated on every call so the cache matches the current children; layoutContainer and
        // the size queries rely on this running first.
        m_MinSize = new Dimension(0, 0);
        m_MaxSize = new Dimension(0, 0);
        m_PreferredSize = new Dimension(0, 0);
        int len = container.getComponentCount();
        for (int i = 0; i < len; i++)
        {
            Component comp = container.getComponent(i);
            // Hidden children still count unless IGNORE_HIDDEN is set.
            if (((m_Flags & IGNORE_HIDDEN) == 0) || comp.isVisible())
            {
                // calculate
                Dimension min = comp.getMinimumSize();
                // The cross axis keeps the largest child value and the main axis sums them.
                // setWidth turns an overflowed negative sum into Integer.MAX_VALUE, so children
                // whose maximums are Integer.MAX_VALUE do not wrap to a negative total.
                setHeight(m_MinSize, Math.max(getHeight(min), getHeight(m_MinSize)));
                setWidth(m_MinSize, getWidth(min) + getWidth(m_MinSize));

                Dimension max = comp.getMaximumSize();
                setHeight(m_MaxSize, Math.max(getHeight(max), getHeight(m_MaxSize)));
                setWidth(m_MaxSize, getWidth(max) + getWidth(m_MaxSize));

                Dimension preferred = getPreferredSize(comp);
                // The cross-axis rule from getCompReqHeight is applied with the child's clamped
                // preferred size in place of the container, so CONTAINER_HEIGHT here yields the
                // child's own preferred height.
                setHeight(m_PreferredSize, Math.max(getCompReqHeight(comp, preferred), getHeight(m_PreferredSize)));
                setWidth(m_PreferredSize, getWidth(preferred) + getWidth(m_PreferredSize));

                if (debug)
                {
                    System.out.println("prefs=" + comp.getPreferredSize() + " max= " + comp.getMaximumSize());
                }
            }
        }
    }

    /**
     * Get the size of the container that is available for components (the area inside the insets).
     *
     * @param container
     *
     * @return
     */
    private Dimension getRequestedSize(Container container)
    {
        Insets insets = container.getInsets();
        // Container size minus the insets on both sides; this is the space layoutContainer hands
        // out.
        return new Dimension(container.getWidth() - (insets.left + insets.right), container.getHeight()
                - (insets.top + insets.bottom));
    }

    public Dimension preferredLayoutSize(Container container)
    {
        checkContainer(container);
        calculateSizes(container);

        Insets insets = container.getInsets();
        // Adds the insets back to the cached preferred size; for example, 300x50 with 5-pixel
        // insets on every side gives 310x60.
        return new Dimension(m_PreferredSize.width + insets.left + insets.right, m_PreferredSize.height + insets.top
                + insets.bottom);
    }

    public Dimension minimumLayoutSize(Container container)
    {
        checkContainer(container);
        calculateSizes(container);

        Insets insets = container.getInsets();
        return new Dimension(m_MinSize.width + insets.left + insets.right, m_MinSize.height + insets.top
                + insets.bottom);
    }

    public Dimension maximumSize(Container container)
    {
        checkContainer(container);
        calculateSizes(container);

        Insets insets = container.getInsets();
        int addWidth = m_MaxSize.width + insets.left + insets.right;
        // A negative result means the insets pushed an Integer.MAX_VALUE total past the int range,
        // so the value without insets is returned instead.
        if (addWidth < 0)
        {
            addWidth = m_MaxSize.width;
        }
        int heightplus = m_MaxSize.height + insets.top + insets.bottom;
        if (heightplus < 0)
        {
            heightplus = m_MaxSize.height;
        }

        return new Dimension(addWidth, heightplus);
    }

    /**
     * getX and setX handle the along-axis coordinate and getY and setY the cross-axis one, with x
     * and y swapped in a Y_AXIS layout.
     */
    private int getX(Point point)
    {
        if ((m_Flags & X_AXIS) != 0)
        {
            return point.x;
        }
        else if ((m_Flags & Y_AXIS) != 0)
        {
            return point.y;
        }
        return 0; // should not happen
    }

    private void setX(Point point, int x)
    {
        if ((m_Flags & X_AXIS) != 0)
        {
            point.x = x;
        }
        if ((m_Flags & Y_AXIS) != 0)
        {
            point.y = x;
        }
    }

    private int getY(Point point)
    {
        if ((m_Flags & X_AXIS) != 0)
        {
            return point.y;
        }
        else if ((m_Flags & Y_AXIS) != 0)
        {
            return point.x;
        }
        return 0; // should not happen
    }

    private void setY(Point point, int y)
    {
        if ((m_Flags & X_AXIS) != 0)
        {
            point.y = y;
        }
        if ((m_Flags & Y_AXIS) != 0)
        {
            point.x = y;
        }
    }

    /**
     * A null size counts as 0 along the axis.
     */
    private int getWidth(Dimension dimension)
    {
        if (dimension == null)
        {
            return 0;
        }

        if ((m_Flags & X_AXIS) != 0)
        {
            return dimension.width;
        }
        else if ((m_Flags & Y_AXIS) != 0)
        {
            return dimension.height;
        }

        return 0; // should not happen
    }

    private int getHeight(Dimension dimension)
    {
        if ((m_Flags & X_AXIS) != 0)
        {
            return dimension.height;
        }
        else if ((m_Flags & Y_AXIS) != 0)
        {
            return dimension.width;
        }

        return 0; // should not happen
    }

    private void setWidth(Dimension dimension, int width)
    {
        // Summing large sizes can overflow to a negative int; such a value is stored as unbounded
        // rather than negative.
        if (width < 0)
        {
            width = Integer.MAX_VALUE;
        }

        if ((m_Flags & X_AXIS) != 0)
        {
            dimension.width = width;
        }
        if ((m_Flags & Y_AXIS) != 0)
        {
            dimension.height = width;
        }
    }

    private void setHeight(Dimension dimension, int height)
    {
        if (height < 0)
        {
            height = Integer.MAX_VALUE;
        }

        if ((m_Flags & X_AXIS) != 0)
        {
            dimension.height = height;
        }
        if ((m_Flags & Y_AXIS) != 0)
        {
            dimension.width = height;
        }
    }

    /**
     * Alignment across the axis: the component's Y alignment in a row, its X alignment in a
     * column.
     */
    public double getAlignmentY(Component component)
    {
        if ((m_Flags & X_AXIS) != 0)
        {
            return component.getAlignmentY();
        }
        else if ((m_Flags & Y_AXIS) != 0)
        {
            return component.getAlignmentX();
        }

        return 0.0;
    }

    /**
     * Scale up the widths of the components that have not yet reached their maximum.
     *
     * @param skip
     * @param widths
     * @param maxWidths
     */
    private void scaleUp(boolean[] skip, int[] widths, int[] maxWidths, int width)
    {
        // Repeats passes until the target width is reached or no non-skipped item is below its
        // maximum; each pass grows every item still below its maximum by one common factor.
        while (true)
        {

            int totalWidth = 0;
            int sizeableWidth = 0;
            // Ends as the smallest maximum/width ratio among growable items, so a pass can bring
            // an item up to its maximum but not past it. A zero-width item adds nothing to
            // sizeableWidth.
            double maxScale = Double.MAX_VALUE;
            for (int i = 0; i < widths.length; i++)
            {
                if (!skip[i])
                {
                    totalWidth += widths[i];
                    if (widths[i] < maxWidths[i])
                    {
                        sizeableWidth += widths[i];
                        maxScale = Math.min(maxScale, ((double) maxWidths[i]) / widths[i]);
                    }
                }
            }
            if (sizeableWidth == 0)
            {
                break;
            }
            // Example: widths 100 and 100, maximums 150 and 300, target 300. The ratios give 1.5,
            // and 200 * 1.5 = 300 does not exceed the target, so the scale stays; with a target of
            // 250 it would become 1.25.
            if (sizeableWidth * maxScale + (totalWidth - sizeableWidth) > width)
            {
                // the scale would make the widths bigger than the container
                maxScale = (width - (totalWidth - sizeableWidth)) / ((double) sizeableWidth);
            }

            int rolloverWidth = totalWidth;
            for (int i = 0; i < widths.length; i++)
            {
                if (!skip[i])
                {
                    // all non skip items should grow
                    int origWidth = widths[i];
                    int itemWidth = origWidth;
                    if (widths[i] < maxWidths[i])
                    {
                        // Truncation can leave a small width unchanged, so it is raised by one to
                        // make progress each pass. It is then capped at the item's maximum and at
                        // what is left of the target.
                        itemWidth = (int) (maxScale * widths[i]);
                        if (origWidth == itemWidth)
                        {
                            itemWidth++;
                        }
                        if (itemWidth > maxWidths[i])
                        {
                            itemWidth = maxWidths[i];
                        }
                        if (((itemWidth - origWidth) + rolloverWidth) > width)
                        {
                            itemWidth = width - rolloverWidth + origWidth;
                        }
                        widths[i] = itemWidth;
                    }
                    // rolloverWidth is the running total after this pass's changes. In the example
                    // the items become 150 and 150, the total reaches 300, and the method returns.
                    rolloverWidth += itemWidth - origWidth;

                    if (rolloverWidth >= width)
                    {
                        return;
                    }
                }
            }
        }
    }

    private void scaleDown(boolean[] skip, int[] widths, int[] minWidths, int width)
    {
        while (true)
        {

            int totalWidth = 0;
            int sizeableWidth = 0;
            // Ends as the largest minimum/width ratio among shrinkable items, so a pass can take
            // an item down to its minimum but not below it.
            double maxScale = -Double.MAX_VALUE;
            for (int i = 0; i < widths.length; i++)
            {
                if (!skip[i])
                {
                    totalWidth += widths[i];
                    if (widths[i] > minWidths[i])
                    {
                        sizeableWidth += widths[i];
                        maxScale = Math.max(maxScale, ((double) minWidths[i]) / widths[i]);
                    }
                }
            }
            if (sizeableWidth == 0)
            {
                break; // all components are min widths
            }
            // Example: widths 100 and 100, minimums 50 and 80, target 170. The ratios give 0.8,
            // but 160 would undershoot the target, so the scale becomes 170 / 200 = 0.85.
            if (sizeableWidth * maxScale + (totalWidth - sizeableWidth) < width)
            {
                // the scale would make the widths smaller than the container
                maxScale = (width - (totalWidth - sizeableWidth)) / (double) sizeableWidth;
            }

            int rolloverWidth = totalWidth;
            for (int i = 0; i < widths.length; i++)
            {
                if (!skip[i])
                {
                    // all non skip items should shrink
                    int origWidth = widths[i];
                    int itemWidth = origWidth;
                    if (widths[i] > minWidths[i])
                    {
                        // An unchanged truncation is stepped down by one, then raised so the total
                        // stays at or above the target, and finally raised to the item's minimum,
                        // which wins over the target.
                        itemWidth = (int) (maxScale * widths[i]);
                        if (origWidth == itemWidth)
                        {
                            itemWidth--;
                        }
                        if (((itemWidth - origWidth) + rolloverWidth) < width)
                        {
                            itemWidth = width - rolloverWidth + origWidth;
                        }
                        if (itemWidth < minWidths[i])
                        {
                            itemWidth = minWidths[i];
                        }
                        widths[i] = itemWidth;
                    }
                    // In the example the first item becomes 85 (total 185) and the second 85
                    // (total 170), which meets the target and returns. Otherwise the loop ends
                    // once every item sits at its minimum.
                    rolloverWidth += itemWidth - origWidth;

                    if (rolloverWidth <= width)
                    {
                        return;
                    }
                }
            }
        }
    }

    private void fillWidths(boolean[] skip, int[] widths, int numGlue, int availableWidth)
    {
        // availableWidth is the space beyond the preferred total, split evenly over the glue
        // items. For example, 101 pixels over two glue items gives 50 each, and the remainder of
        // the division stays unused.
        int width = availableWidth / numGlue;
        int rolloverWidth = availableWidth;

        for (int i = 0; i < widths.length; i++)
        {
            if (!skip[i])
            {
                // Only items still at zero width are glue; all others keep their preferred width.
                if (widths[i] == 0)
                {
                    widths[i] = Math.min(width, rolloverWidth);
                    rolloverWidth -= widths[i];
                }
            }
        }
    }

    /**
     * Find a "good" height for a component.
     *
     * @param comp
     *
     * @return
     */
    private int getCompReqHeight(Component comp, Dimension containerSize)
    {
        // A later rule check overrides an earlier one. The result is then clamped between the
        // component's minimum and maximum, and the maximum wins if the two conflict.
        int i = 0;
        int min = getHeight(comp.getMinimumSize());
        int preferred = getHeight(getPreferredSize(comp));
        int max = getHeight(comp.getMaximumSize());
        int contHgt = getHeight(containerSize);

        if ((m_Flags & MINIMUM_HEIGHT) != 0)
        {
            i = min;
        }
        if ((m_Flags & PREFERRED_HEIGHT) != 0)
        {
            i = preferred;
        }
        if ((m_Flags & MAXIMUM_HEIGHT) != 0)
        {
            i = max;
        }
        if ((m_Flags & CONTAINER_HEIGHT) != 0)
        {
            i = contHgt;
        }
        // With the default flags, a preferred height of 50 in a container 30 high gives min(30,
        // 50) = 30 before the clamp.
        if ((m_Flags & CLIPPED_HEIGHT) != 0)
        {
            i = Math.min(contHgt, i);
        }

        return Math.min(max, Math.max(min, i));
    }

    private Dimension getPreferredSize(Component comp)
    {
        // Works on a copy so the component's own preferred size is left alone, then clamps each
        // dimension between its minimum and maximum.
        Dimension pref = new Dimension(comp.getPreferredSize());
        Dimension min = comp.getMinimumSize();
        Dimension max = comp.getMaximumSize();
        pref.width = Math.max(pref.width, min.width);
        pref.width = Math.min(pref.width, max.width);
        pref.height = Math.max(pref.height, min.height);
        pref.height = Math.min(pref.height, max.height);
        return pref;
    }

    /**
     * Main layout method. Consists of different steps:
     * <ol>
     * <li>Calculate min/max/preferred sizes for components
     * <li>Resize components based on calculation in previous step and the the container's size
     * <li>Position the components
     * </ol>
     */
    public void layoutContainer(Container container)
    {
        checkContainer(container);
        calculateSizes(container);
        Insets insets = container.getInsets();
        Dimension allocated = getRequestedSize(container);

        // calc minimum, max and preferred widths; at the same time calc number of glue components
        int numGlue = 0;
        int len = container.getComponentCount();
        int[] widths = new int[len];
        int[] minWidths = new int[len];
        int[] maxWidths = new int[len];
        boolean[] skip = new boolean[len];
        int rolloverWidth = 0;
        for (int i = 0; i < len; i++)
        {
            Component comp = container.getComponent(i);

            // Only hidden children with IGNORE_HIDDEN set are skipped.
            skip[i] = ((m_Flags & IGNORE_HIDDEN) != 0) && !(comp.isVisible());
            if (!skip[i])
            {
                minWidths[i] = getWidth(comp.getMinimumSize());
                maxWidths[i] = getWidth(comp.getMaximumSize());
                widths[i] = getWidth(getPreferredSize(comp));
                rolloverWidth += widths[i];

                // A child whose preferred size along the axis is zero counts as glue, such as the
                // fillers from createGlue.
                if (widths[i] == 0)
                {
                    numGlue++;
                }
            }
        }

        Point pt = new Point(insets.left, insets.top);
        // Its along-axis coordinate advances past each child, and its cross-axis coordinate is
        // recomputed for every child.
        Point widthPt = new Point(pt); // holds max values for each item; useful in axis shifting

        // RESIZE: if there is glue, resize based on number of gluepoints
        // other wise, expand or shrink components based on max and mins
        int deltaWidth = getWidth(allocated) - getWidth(m_PreferredSize);
        // Positive extra space goes only to glue when any glue exists; in every other case all
        // children are grown or shrunk within their limits.
        if ((numGlue > 0) && (deltaWidth > 0))
        {
            fillWidths(skip, widths, numGlue, deltaWidth);
        }
        else
        {
            // expand or contract
            int reqWidth = getWidth(allocated);
            int prefWidth = getWidth(m_PreferredSize);

            if (debug)
            {
                System.out.println("reqWidth " + reqWidth);
                System.out.println("prefWidth " + prefWidth);
            }

            // scale up if available width is greater than preferred
            if (reqWidth > prefWidth)
            {
                int maxWidth = getWidth(m_MaxSize);
                if (debug)
                {
                    System.out.println("maxWidth " + maxWidth);
                }
                // Growth stops at the sum of maximums. For example, 400 available with maximums
                // summing to 300 grows the children to 300 and sets the start offset to (400 -
                // 300) / 2 = 50.
                scaleUp(skip, widths, maxWidths, Math.min(reqWidth, maxWidth));
                // shift the point over for other axis float
                if (reqWidth > maxWidth)
                {
                    setX(widthPt, (reqWidth - maxWidth) / 2);
                }
            }
            // scale down if available width is less than preferred
            if (reqWidth < prefWidth)
            {
                int minWidth = getWidth(m_MinSize);
                if (debug)
                {
                    System.out.println("minWidth " + minWidth);
                }
                // Shrinking stops at the sum of minimums. When even that does not fit, the start
                // offset is set to half of the negative shortfall.
                scaleDown(skip, widths, minWidths, Math.max(reqWidth, minWidth));
                // shift the point over for other axis float
                if (reqWidth < minWidth)
                {
                    setX(widthPt, (reqWidth - minWidth) / 2);
                }
            }
        }

        // POSITION
        for (int i = 0; i < len; i++)
        {
            if (!skip[i])
            {
                Component comp = container.getComponent(i);

                // get height size
                int height = getCompReqHeight(comp, allocated);

                // calc y
                setY(widthPt, (int) (getAlignmentY(comp) * (getHeight(allocated) - height)) + getY(pt));

                // calc size
                Dimension compSize = new Dimension();
                setWidth(compSize, widths[i]);
                setHeight(compSize, height);

                if (debug)
                {
                    System.out.println("POS,SIZE " + widthPt + " " + compSize + " " + comp.getClass().getName());
                }
                resizeComponent(comp, widthPt, compSize);
                // Advances by the size the child actually got after resizeComponent clamped it,
                // not by the width that was requested.
                setX(widthPt, getX(widthPt) + getWidth(comp.getSize()));
            }
        }
    }

    /** Clamps the size to the component's minimum and maximum before setting its bounds. */
    private void resizeComponent(Component comp, Point pt, Dimension size)
    {
        Dimension min = comp.getMinimumSize();
        Dimension max = comp.getMaximumSize();
        Dimension newSize = new Dimension(size);
        // If a minimum exceeds the maximum, the minimum wins.
        newSize.width = Math.max(Math.min(newSize.width, max.width), min.width);
        newSize.height = Math.max(Math.min(newSize.height, max.height), min.height);

        comp.setBounds(pt.x, pt.y, newSize.width, newSize.height);
    }

    /**
     * Prints a component's alignments and its three sizes to standard output.
     */
    private static void dump(Component comp)
    {
        System.out.println(comp.getAlignmentX() + " " + comp.getAlignmentY());
        System.out.println(comp.getMinimumSize().toString());
        System.out.println(comp.getPreferredSize().toString());
        System.out.println(comp.getMaximumSize().toString());
    }

    /** Static builder methods follow. These are duplicates of those found in Box. */
    static class Filler extends JComponent
    {
    }

    /**
     * Fillers can shrink to zero and grow to Short.MAX_VALUE in both directions around the given
     * preferred size.
     */
    private static Filler createFiller(int prefx, int prefy)
    {
        Filler filler = new Filler();
        filler.setMinimumSize(new Dimension(0, 0));
        filler.setPreferredSize(new Dimension(prefx, prefy));
        filler.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        return filler;
    }

    /**
     * All three glue factories give a zero preferred size, which layoutContainer counts as glue
     * along either axis.
     */
    public static JComponent createGlue()
    {
        return createFiller(0, 0);
    }

    public static JComponent createHorizontalGlue()
    {
        return createFiller(0, 0);
    }

    public static JComponent createVerticalGlue()
    {
        return createFiller(0, 0);
    }

    /**
     * Fixed width with zero height; in a Y_AXIS box its zero along-axis preferred size makes
     * layoutContainer treat it as glue.
     */
    public static JComponent createHorizontalStrut(int width)
    {
        Filler filler = new Filler();
        filler.setMinimumSize(new Dimension(width, 0));
        filler.setPreferredSize(new Dimension(width, 0));
        filler.setMaximumSize(new Dimension(width, (int) Short.MAX_VALUE));
        return filler;
    }

    /**
     * Fixed height with zero width; in an X_AXIS box its zero preferred width makes it count as
     * glue.
     */
    public static JComponent createVerticalStrut(int height)
    {
        Filler filler = new Filler();
        filler.setMinimumSize(new Dimension(0, height));
        filler.setPreferredSize(new Dimension(0, height));
        filler.setMaximumSize(new Dimension((int) Short.MAX_VALUE, height));
        return filler;
    }

    /**
     * Fixed in both directions, so it neither grows nor shrinks along either axis.
     */
    public static JComponent createRigidArea(int width, int height)
    {
        Filler filler = new Filler();
        filler.setMinimumSize(new Dimension(width, height));
        filler.setPreferredSize(new Dimension(width, height));
        filler.setMaximumSize(new Dimension(width, height));
        return filler;
    }

    public static JPanel createHorizontalBox()
    {
        // Non-opaque, so the parent's background shows through.
        JPanel c = new JPanel(new BetterBoxLayout(X_AXIS + PREFERRED_WIDTH + CLIPPED_WIDTH));
        c.setOpaque(false);
        return c;
    }

    public static JPanel createVerticalBox()
    {
        JPanel c = new JPanel(new BetterBoxLayout(Y_AXIS + PREFERRED_WIDTH + CLIPPED_WIDTH));
        c.setOpaque(false);
        return c;
    }

    public static void test()
    {
        // Opens both demonstration frames.
        test1();
        test2();
    }

    public static void test1()
    {
        JFrame frame = new JFrame("Test1 BetterBoxLayout");
        JPanel box = new JPanel(new BetterBoxLayout());
        frame.getContentPane().add(box);

        JButton comp0 = new JButton("Button 1");
        JButton comp1 = new JButton("Button 2");
        JButton comp2 = new JButton("Button 3");
        JButton comp3 = new JButton("Button 4");

        box.add(comp0);
        box.add(comp1);
        box.add(comp2);
        box.add(comp3);

        // The default flags lack IGNORE_HIDDEN, so the hidden second button still takes part in
        // sizing and positioning.
        comp1.setVisible(false);

        comp0.setMinimumSize(new Dimension(75, 25));
        comp0.setMaximumSize(new Dimension(100, 50));

        comp1.setMinimumSize(new Dimension(50, 25));
        comp1.setMaximumSize(new Dimension(300, 50));

        comp2.setMinimumSize(new Dimension(50, 25));
        comp2.setMaximumSize(new Dimension(200, 50));

        comp3.setMinimumSize(new Dimension(50, 25));
        comp3.setMaximumSize(new Dimension(250, 50));

        // Different cross-axis alignments show where each button sits within the row height.
        comp0.setAlignmentY((float) 0.0);
        comp1.setAlignmentY((float) 0.5);
        comp2.setAlignmentY((float) 1.0);
        comp3.setAlignmentY((float) 0.25);

        frame.pack();
        frame.setLocation(100, 200);
        frame.setVisible(true);
    }

    public static void test2()
    {
        JFrame frame = new JFrame("Test2 BetterBoxLayout");
        JPanel box = new JPanel(new BetterBoxLayout());
        frame.getContentPane().add(box);

        JButton comp0 = new JButton("Button 1");
        JButton comp1 = new JButton("Button 2");
        JButton comp2 = new JButton("Button 3");
        JButton comp3 = new JButton("Button 4");

        box.add(comp0);
        box.add(createHorizontalStrut(20));
        box.add(comp1);
        // The strut keeps 20 pixels; when the frame is wider than the preferred width, the two
        // glue fillers share the extra space.
        box.add(createGlue());
        box.add(comp2);
        box.add(createGlue());
        box.add(comp3);

        comp0.setMinimumSize(new Dimension(75, 25));
        comp0.setMaximumSize(new Dimension(100, 50));

        comp1.setMinimumSize(new Dimension(50, 25));
        comp1.setMaximumSize(new Dimension(300, 50));

        comp2.setMinimumSize(new Dimension(50, 25));
        comp2.setMaximumSize(new Dimension(200, 50));

        comp3.setMinimumSize(new Dimension(50, 25));
        comp3.setMaximumSize(new Dimension(250, 200));

        comp0.setPreferredSize(new Dimension(100, 50));
        comp1.setPreferredSize(new Dimension(100, 50));
        comp2.setPreferredSize(new Dimension(100, 50));
        comp3.setPreferredSize(new Dimension(100, 50));

        frame.pack();
        frame.setLocation(100, 100);
        frame.setVisible(true);
    }
}
