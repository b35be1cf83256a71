/*
 * Draws filled right triangles of one colour in the chosen corners of a transparent view. Each
 * selected corner gets a triangle whose two legs are both m_TriangleHeight long and whose right
 * angle points into the view. The half of the corner square that touches the actual corner stays
 * empty. The path depends on the view size, so it is rebuilt on each layout and whenever the
 * corners or height change, and onDraw only fills it.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;

import com.cynetor.vncore.ui.core.BaseView;

public class CornerTriangleControl extends BaseView
{
    /**
     * Bit flags combined with |. ALL sets all four bits, and NONE draws nothing.
     */
    public static class Corners
    {
        public static int NONE         = 0;

        public static int TOP_LEFT     = 1;
        public static int TOP_RIGHT    = 2;
        public static int BOTTOM_RIGHT = 4;
        public static int BOTTOM_LEFT  = 8;

        public static int ALL          = Corners.TOP_LEFT    | Corners.TOP_RIGHT |
                                         Corners.BOTTOM_RIGHT| Corners.BOTTOM_LEFT;
    }

    protected Path    m_Path            = null;
    protected Paint   m_Paint           = null;
    protected int     m_Corners         = 0;
    protected int     m_TriangleHeight  = 0;

    public CornerTriangleControl(Context context)
    {
        // With a height of 0, nothing is drawn until setTriangleHeight gives a positive value.
        this(context, 0, 0, 0);
    }

    public CornerTriangleControl(Context context, int color, int triangleHeight, int corners)
    {
        super(context);

        m_TriangleHeight = triangleHeight;
        m_Corners        = corners;

        // Colour 0 is fully transparent, so only the triangles show.
        setBackgroundColor(0);

        m_Path    = new Path();
        m_Paint   = new Paint();

        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(color);
    }

    public static CornerTriangleControl create(ViewGroup owner, int color, int triangleHeight, int corners)
    {
        CornerTriangleControl  triangleView = new CornerTriangleControl(owner.getContext(), color, triangleHeight, corners);

        owner.addView(triangleView);

        return triangleView;
    }


    public int   getColor()            { return m_Paint.getColor(); }
    /**
     * A colour change needs only a redraw, not a path rebuild.
     */
    public void  setColor(int value)   { m_Paint.setColor(value); invalidate(); }

    public int   getCorners()          { return m_Corners;         }
    /**
     * Rebuilds the path and redraws only when the value changes.
     */
    public void  setCorners(int value) { if ( m_Corners != value ) { m_Corners = value; init(); invalidate(); } }

    public int   getTriangleHeight()   { return m_TriangleHeight;   }
    /**
     * The same value sets both legs, and a height of 0 or less empties the path.
     */
    public void  setTriangleHeight(int value) { if ( m_TriangleHeight != value ) { m_TriangleHeight = value; init(); invalidate(); } }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        super.doLayout(contentWidth, contentHeight);

        // The path uses getWidth and getHeight, so it is rebuilt here once the size is known. A
        // path built by a setter before the first layout uses a size of 0.
        init();
    }

    protected void init()
    {
        m_Path.reset();

        if ( ( m_TriangleHeight > 0                                ) &&
             ( m_Corners        != CornerTriangleControl.Corners.NONE ) )
        {
            int w = getWidth ();
            int h = getHeight();

            int x = m_TriangleHeight;
            int y = m_TriangleHeight;

            // Example with height 10: the top-left triangle runs (0,10), (10,10), (10,0), so its
            // right angle is at (10,10) and the point (0,0) stays uncovered. The other three
            // triangles mirror this against the right and bottom edges.
            if (( m_Corners & CornerTriangleControl.Corners.TOP_LEFT     ) != 0 ) { m_Path.moveTo(0,  y); m_Path.lineTo(x,  y); m_Path.lineTo(x,  0 ); m_Path.close(); }
            if (( m_Corners & CornerTriangleControl.Corners.TOP_RIGHT    ) != 0 ) { m_Path.moveTo(w - x, 0); m_Path.lineTo(w,  y); m_Path.lineTo(w - x,  y); m_Path.close(); }
            if (( m_Corners & CornerTriangleControl.Corners.BOTTOM_RIGHT ) != 0 ) { m_Path.moveTo(w, h - y); m_Path.lineTo(w - x,  h); m_Path.lineTo(w - x,  h - y); m_Path.close(); }
            if (( m_Corners & CornerTriangleControl.Corners.BOTTOM_LEFT  ) != 0 ) { m_Path.moveTo(0, h - y); m_Path.lineTo(x,  h - y); m_Path.lineTo(x,  h); m_Path.close(); }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawPath(m_Path, m_Paint);
    }

}
