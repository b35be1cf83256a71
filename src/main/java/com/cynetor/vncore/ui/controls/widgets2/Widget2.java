package com.cynetor.vncore.ui.controls.widgets2;

import android.content.Context;
import android.view.ViewGroup;

import com.cynetor.vncore.utils.Drawables;

import java.util.ArrayList;

/**
 * Base class for a new kind of widget.
 * Inspired by HTML / CSS entities and sets of alignment / position / size
 * applied to elements.
 *
 */

public class Widget2 extends ViewGroup {

    /**
     * Only widgets kept in this list are measured and laid out here; views added with addView
     * directly are never positioned by Widget2.
     */
    private ArrayList<Widget2> subWidgets = new ArrayList<Widget2>();

    // Holds the overall flag itself, which should be manipulated through
    // the activate() / deactivate() API below.
    private boolean activated;


    // Overall type of visibility coming from parent.
    public enum Visibility {
        GONE,
        INVISIBLE,
        VISIBLE
    }

    // Holds all the relevant widget geometry attributes:
    // Width / Height, X & Y position, Left / Right / Top / Bottom
    //  Padding. Note that each attribute can be fixed size or dynamic
    //  based on values coming from the parent.

    // Type of value related to some dimension.
    public enum SizeType {
        NONE(0),
        FIXED(1),
        PARENT_RATIO(2),
        ASPECT_RATIO(3),
        AVAIL(4),
        AUTO(5);

        private final int value;

        private SizeType(int value) {
            this.value = value;
        }

        public double value() {return value; }
    }

    // Describes a value for a size, containing also the type attached
    // to it (absolute device pixel value, ratio to parent or ratio to
    // available space, auto fit to content).
    public static class SizeValue {
        private SizeType type;
        private double value;

        public SizeValue(SizeType type, double value) {
            this.type = type;
            this.value = value;
        }

        public SizeType getType() { return this.type; }
        public double getValue() { return this.value; }
    }

    // Size structure containing the width and height.
    public static class Size {
        private SizeValue width;
        private SizeValue height;

        public Size(SizeValue width, SizeValue height) {
            this.width = width;
            this.height = height;
        }

        public SizeValue getWidth() { return this.width; }
        public SizeValue getHeight() { return this.height; }
    }

    // Types of the various possible kinds of position values.
    // NONE means the position comes from the alignment with the parent.
    public enum PositionType {
        NONE(0),
        FIXED(1),
        PARENT_RATIO(2);

        private final int value;

        private PositionType(int value) {
            this.value = value;
        }

        public double value() {return value; }
    }

    // Types of alignments relative to parent.
    public enum PositionAlignment {
        NONE(0),
        LEFT(1),
        RIGHT(2),
        TOP(3),
        BOTTOM(4),
        CENTER(5);

        private final int value;

        private PositionAlignment(int value) {
            this.value = value;
        }

        public double value() {return value; }
    }

    // Holds a single X or Y position value with a type.
    public static class PositionValue {
        private PositionType type;
        private double value;
        private PositionAlignment align;

        public PositionValue(PositionType type, double value, PositionAlignment align) {
            this.type = type;
            this.value = value;
            this.align = align;
        }

        public PositionType getType() { return this.type; }
        public double getValue() { return this.value; }
        public PositionAlignment getAlign() { return this.align; }
    }

    // Structure holding the X and Y position values.
    public static class Position {
        private PositionValue x;
        private PositionValue y;

        public Position(PositionValue x, PositionValue y) {
            this.x = x;
            this.y = y;
        }

        public PositionValue getX() { return this.x; }
        public PositionValue getY() { return this.y; }
    }

    // Types of values given for padding (simple absolute positioning
    // or ratio relative to parent scale).
    public enum PaddingType {
        NONE(0),
        FIXED(1),
        PARENT_RATIO(2);

        private final int value;

        private PaddingType(int value) {
            this.value = value;
        }

        public double value() {return value; }
    }

    // Single value for padding side with its type.
    public static class PaddingValue {
        private PaddingType type;
        private double value;

        public PaddingValue(PaddingType type, double value) {
            this.type = type;
            this.value = value;
        }

        public PaddingType getType() { return this.type; }
        public double getValue() { return this.value; }
    }

    // Complete set of padding descriptions (one for each widget side).
    public static class Padding {
        private PaddingValue left;
        private PaddingValue top;
        private PaddingValue right;
        private PaddingValue bottom;

        public Padding(PaddingValue left, PaddingValue top, PaddingValue right, PaddingValue bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public Padding() {
            this(new PaddingValue(PaddingType.NONE, 0.0),
                    new PaddingValue(PaddingType.NONE, 0.0),
                    new PaddingValue(PaddingType.NONE, 0.0),
                    new PaddingValue(PaddingType.NONE, 0.0));
        }

        /**
         * NONE yields 0, and so does any type that is neither FIXED nor PARENT_RATIO. The item
         * must not be null.
         */
        private int getPaddingItemValue(PaddingValue item, int containerReferenceValue) {
            int itemValue = 0;
            PaddingType itemType = item.getType();

            if (itemType != PaddingType.NONE) {
                if (itemType == PaddingType.FIXED) {
                    itemValue = ((int)item.getValue());
                } else if (itemType == PaddingType.PARENT_RATIO) {
                    // The ratio is applied to the reference size and truncated toward zero. For
                    // example, 0.05 of 1080 gives 54.
                    itemValue = ((int)(item.getValue() * containerReferenceValue));
                }
            }

            return itemValue;
        }

        public int getLeft(int parentWidth) { return getPaddingItemValue(this.left, parentWidth); }
        public int getTop(int parentHeight) { return getPaddingItemValue(this.top, parentHeight); }
        public int getRight(int parentWidth) { return getPaddingItemValue(this.right, parentWidth); }
        public int getBottom(int parentHeight) { return getPaddingItemValue(this.bottom, parentHeight); }
    }

    // Rounded corners description.
    public static class Rounding {
        private int corners; // See Drawables.Rounding
        private int radius;

        public Rounding(int corners, int radius) {
            this.corners = corners;
            this.radius = radius;
        }
    }

    // General configuration of the Widget's geometry:
    // position, size, alignment, padding, all that good stuff
    // that requires some computing from the parent.
    private Size size;
    private Position pos;
    private Padding padding;
    private int backColor;
    private Rounding rounding;
    private Visibility visibility;

    // Convenient link to parent widget.
    private Widget2 parent;

    public Widget2(Context context, Size size, Position pos, Padding padding, int backColor, Rounding rounding, Visibility visibility) {
        super(context);

        // Save everything!
        this.size = size;
        this.pos = pos;
        this.padding = padding;
        this.backColor = backColor;

        setBackgroundColor(this.backColor);

        // Apply background shape (see Drawables).
        this.rounding = rounding;
        // The rounding argument must not be null because it is dereferenced here. The plain
        // background color is always set first, and the rounded shape is applied only when some
        // corners are requested.
        if (this.rounding.corners != Drawables.Rounding.NONE) {
            Drawables.setRounded(this, this.backColor, this.rounding.radius, this.rounding.corners);
        }
        this.visibility = visibility;
    }

    public void activate() {
        this.activated = true;
    }

    public void deactivate() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentWidth = r - l;
        int contentHeight = b - t;

        doLayout(contentWidth, contentHeight);
    }

    protected void doLayout(int width, int height) {
        // Assume that this widget is correctly sized already (done by parent call to onMeasure).
        // Move all the children then in respect to the position rules.
        for (Widget2 widget : this.subWidgets) {
            // Need to compute the position of the child widget here.
            int wWidth = widget.getMeasuredWidth();
            int wHeight = widget.getMeasuredHeight();

            Position pos = widget.pos;

            // The padding is this container's own, and PARENT_RATIO padding is scaled by this
            // container's measured size, as it is when the children are measured.
            int leftPadding = padding.getLeft(getMeasuredWidth());
            int x = getPositionValue(pos.getX(), wWidth, width, leftPadding);
            int topPadding = padding.getTop(getMeasuredHeight());
            int y = getPositionValue(pos.getY(), wHeight, height, topPadding);

            widget.layout(x, y, x + wWidth, y + wHeight);
        }
    }

    /**
     * FIXED 10 with padding 8 gives 18. PARENT_RATIO 0.25 of 400 with padding 8 gives 108. RIGHT
     * with parent 400, widget 101 and padding 8 gives 400 - 109 = 291. NONE alignment gives 0.
     */
    private int getPositionValue(PositionValue posValue, int widgetSize, int parentSize, int padding) {
        int value = 0;

        PositionType posType = posValue.getType();
        if (posType != PositionType.NONE) {
            // k, easy, treating direct position value here.
            if (posType == PositionType.FIXED) {
                value = ((int) posValue.getValue()) + padding;
            } else if (posType == PositionType.PARENT_RATIO) {
                value = ((int) (parentSize * posValue.getValue())) + padding;
            }
        } else {
            // Here is the juicy part, integrating alignment as position value.
            PositionAlignment align = posValue.getAlign();
            if (align == PositionAlignment.LEFT || align == PositionAlignment.TOP) {
                value = padding;
            } else if (align == PositionAlignment.CENTER) {
                // CENTER ignores padding, and each half is rounded down separately. With parent
                // 400 and widget 101, this gives 200 - 50 = 150.
                value = (parentSize / 2 - widgetSize / 2);
            } else if (align == PositionAlignment.RIGHT || align == PositionAlignment.BOTTOM) {
                // Resting with the right side of parent, usual way to understand it.
                value = parentSize - (widgetSize + padding);
            }
        }

        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compute the size of this item and propagate to children as needed.
        int[] calculatedParentSizeWithPadding = calculateParentSizeWithPadding(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = calculatedParentSizeWithPadding[0];
        int parentHeight = calculatedParentSizeWithPadding[1];

        // NONE, AUTO and ASPECT_RATIO all measure as 0 here. AUTO is left to the
        // getMeasuredAutoSize hook, and ASPECT_RATIO is resolved below.
        int width = getMeasuredSize(widthMeasureSpec, this.size.getWidth(), parentWidth);
        int height = getMeasuredSize(heightMeasureSpec, this.size.getHeight(), parentHeight);

        // The hook runs before the aspect step, so aspect ratios use the auto-adjusted size.
        int[] measuredAutoSize = getMeasuredAutoSize(width, height);
        width = measuredAutoSize[0];
        height = measuredAutoSize[1];

        // Width is derived from height first, and then height from the updated width. With height
        // FIXED 300 and width ASPECT_RATIO 1.5, width becomes 450. If both sides are ASPECT_RATIO,
        // both stay 0.
        width = getMeasuredAspectSize(this.size.getWidth(), width, height);
        height = getMeasuredAspectSize(this.size.getHeight(), height, width);

        // This must come before measuring the children, because each child reads its parent's
        // measured size while measuring itself.
        setMeasuredDimension(width, height);

        for (Widget2 widget : this.subWidgets) {
            // Every child receives this widget's full size as EXACTLY. Each child's own size rules
            // then decide its final dimensions.
            widget.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Returns {width, height} minus the parent's padding. With parent width 400, left padding
     * ratio 0.05 and right padding FIXED 10, this gives 400 - 30 = 370. Nothing clamps the result,
     * so it can go negative.
     */
    private int[] calculateParentSizeWithPadding(int widthMeasureSpec, int heightMeasureSpec) {
        // Compute basic value according to parent or screen size.
        // Width / height first.
        int parentWidth = (parent != null ? parent.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec));
        int parentHeight = (parent != null ? parent.getMeasuredHeight() : MeasureSpec.getSize(heightMeasureSpec));

        // Alright, removing paddings now.
        Padding padding = (parent != null ? parent.padding : new Padding());
        int paddingLeft = padding.getLeft(parentWidth);
        int paddingRight = padding.getRight(parentWidth);
        parentWidth -= (paddingLeft + paddingRight);
        int paddingTop = padding.getTop(parentHeight);
        int paddingBottom = padding.getBottom(parentHeight);
        parentHeight -= (paddingTop + paddingBottom);

        return new int[]{parentWidth, parentHeight};
    }

    protected int[] getMeasuredAutoSize(int measuredWidth, int measuredHeight) {
        // Hook method : subclasses may override this to adjust the measured size
        // (e.g. auto sizing to content) and return the final dimensions.
        return new int[]{measuredWidth, measuredHeight};
    }

    private int getMeasuredSize(int measureSpec, SizeValue sizeValue, int parentSize) {
        int value = 0;

        SizeType sizeType = sizeValue.getType();
        if (sizeType == SizeType.FIXED) {
            // Simple value easy.
            value = ((int) sizeValue.getValue());
        } else if (sizeType == SizeType.PARENT_RATIO) {
            value = ((int) (parentSize * sizeValue.getValue()));
        } else if (sizeType == SizeType.AVAIL) {
            // AVAIL scales the spec size. Under a Widget2 parent, that spec is the parent's full
            // size before padding is removed.
            int availableSize = MeasureSpec.getSize(measureSpec);
            value = ((int) (availableSize * sizeValue.getValue()));
        }

        return value;
    }

    private int getMeasuredAspectSize(SizeValue sizeValue, int measuredSize, int otherSize) {
        int value = measuredSize;

        SizeType sizeType = sizeValue.getType();
        if (sizeType == SizeType.ASPECT_RATIO) {
            // Compute from other measured size.
            value = (int) (sizeValue.getValue() * otherSize);
        }

        return value;
    }


    ///////////////////////////////////////////////////////////////////////////////
    ///////////////
    /////////////// INTERNAL TOPOLOGY API
    ///////////////
    ///////////////////////////////////////////////////////////////////////////////


    public void addWidget(Widget2 widget) {
        // The list, the view hierarchy and the parent link are kept in step. The parent link is
        // read during measure and layout.
        this.subWidgets.add(widget);
        this.addView(widget);
        widget.parent = this;
    }

    public void removeWidget(Widget2 widget) {
        this.subWidgets.remove(widget);
        this.removeView(widget);
        // Without a parent, the widget falls back to spec sizes and zero padding.
        widget.parent = null;
    }

    public Size getSize() {
        return this.size;
    }

    public Position getPos() {
        return this.pos;
    }

    public Padding getPadding() { return this.padding; }

    /**
     * This returns the live list. Adding to it directly skips addView and the parent link.
     */
    public ArrayList<Widget2> getSubWidgets() {
        return this.subWidgets;
    }
}
