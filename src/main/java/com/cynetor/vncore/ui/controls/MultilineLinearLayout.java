/*
 * Places children left to right and wraps to a new line whenever the next child would pass the
 * available width. onMeasure computes the wrapped size, and onLayout repeats the same fitting test
 * on the measured sizes, handing each finished line to layoutChildrenLine. Children are measured
 * unconstrained, so their own sizes decide where lines break. m_InnerGutterX separates neighbours
 * on a line, m_InnerGutterY separates lines, and padding surrounds all content.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MultilineLinearLayout extends ViewGroup
{
	protected int m_InnerGutterX = 0;
	protected int m_InnerGutterY = 0;

	public MultilineLinearLayout(Context context) {
		super(context);
	}
	
	public MultilineLinearLayout(Context context, int innerGutterX, int innerGutterY) {
		super(context);
		
		setInnerGutter(innerGutterX, innerGutterY);
	}
	
	/*
	 * Static view helper methods.
	 */
	
	public static MultilineLinearLayout create(ViewGroup parent) {
		MultilineLinearLayout multilineLinearLayout = new MultilineLinearLayout(parent.getContext());
		parent.addView(multilineLinearLayout);
		return multilineLinearLayout;
	}
	
	public static MultilineLinearLayout create(ViewGroup parent, int innerGutterX, int innerGutterY) {
		MultilineLinearLayout multilineLinearLayout = new MultilineLinearLayout(parent.getContext(), innerGutterX, innerGutterY);
		parent.addView(multilineLinearLayout);
		return multilineLinearLayout;
	}
	
	/*
	 * Overriden super methods.
	 */
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measureMode = MeasureSpec.getMode(widthMeasureSpec);
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		// Width inside the padding, clamped to 0 so wide padding cannot make it negative.
		measureWidth = Math.max(measureWidth - getPaddingLeft() - getPaddingRight(), 0);
		
		int contentWidth = 0;
		int contentHeight = 0;
		int childCount = getChildCount();
		
		// With no width limit all children share one line: width is the sum of child widths plus
		// gutters, height the tallest child.
		if(measureMode == MeasureSpec.UNSPECIFIED) {
			for(int childIndex = 0; childIndex < childCount; childIndex++) {
				View view = getChildAt(childIndex);
				
				view.measure(0, 0);
				
				if(contentWidth > 0)
					contentWidth += m_InnerGutterX;				
				contentWidth += view.getMeasuredWidth();
				
				contentHeight = Math.max(view.getMeasuredHeight(), contentHeight);
			}			
		}
		else {
			int lineWidth = 0;
			int lineHeight = 0;
			
			for(int childIndex = 0; childIndex < childCount; childIndex++) {
				View view = getChildAt(childIndex);
				
				view.measure(0, 0);
				int viewWidth = view.getMeasuredWidth();
				int viewHeight = view.getMeasuredHeight();
				
				int nextLineWidth = lineWidth;				
				if(lineWidth > 0)
					nextLineWidth += m_InnerGutterX;
				
				nextLineWidth += viewWidth;
				
				// With 100 px available and a gutter of 10, children 40 wide give line widths 40,
				// then 90, then 140, which does not fit, so the third child opens line two.
				if(nextLineWidth <= measureWidth) { // View fits on line.
					lineWidth = nextLineWidth;
					lineHeight = Math.max(viewHeight, lineHeight);
				}
				else { // View did not fit on line. Add the line and start a new one.					
					// contentHeight > 0 stands for a line already added, so the line gutter goes
					// only between lines; when the very first child overflows, the empty line adds
					// 0.
					if(contentHeight > 0)
						contentHeight += m_InnerGutterY;					
					contentHeight += lineHeight;
				
					// The overflowing child opens the new line even if it alone is wider than the
					// available width; it is not shrunk.
					lineWidth = viewWidth;
					lineHeight = viewHeight;
				}
			}
			
			// Once more than one line exists the reported width is the whole available width,
			// otherwise the single line's width; the example above gives 100 wide and 20 + gutter
			// + 20 high for 20 px children.
			if(lineWidth > 0 && lineHeight > 0) { // Had an uncomplete line left.				
				if(contentHeight > 0)
					contentWidth = measureWidth;
				else
					contentWidth = lineWidth;
				
				if(contentHeight > 0)
					contentHeight += m_InnerGutterY;				
				contentHeight += lineHeight;				
			}
		}
		
		contentWidth += getPaddingLeft() + getPaddingRight();
		contentHeight += getPaddingTop() + getPaddingBottom();
		
		setMeasuredDimension(contentWidth, contentHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the same fitting rule as onMeasure, now against the width the parent actually
		// assigned.
		int contentWidth = r - l;
		int contentHeight = b - t;
		
		int contentX = getPaddingLeft();
		int contentY = getPaddingTop();
		contentWidth = Math.max(contentWidth - getPaddingLeft() - getPaddingRight(), 0);
		contentHeight = Math.max(contentHeight - getPaddingTop() - getPaddingBottom(), 0);
		int childCount = getChildCount();		
		int lineWidth = 0;
		int lineHeight = 0;		
		int lineStartIndex = 0;
		
		for(int childIndex = 0; childIndex < childCount; childIndex++) {
			View view = getChildAt(childIndex);
			
			int viewWidth = view.getMeasuredWidth();
			int viewHeight = view.getMeasuredHeight();
			
			int nextLineWidth = lineWidth;				
			if(lineWidth > 0)
				nextLineWidth += m_InnerGutterX;
			
			nextLineWidth += viewWidth;
			
			if(nextLineWidth <= contentWidth) { // View fits on line.
				lineWidth = nextLineWidth;
				lineHeight = Math.max(viewHeight, lineHeight);
			}
			else { // View did not fit on line. Add the line and start a new one.
				
				// Skips the empty line that arises when the very first child is already too wide.
				if(lineWidth > 0 && lineHeight > 0) { // Lay out the finished line.
					layoutChildrenLine(lineStartIndex, childIndex - 1, contentX, contentY, lineHeight);					
					contentY += m_InnerGutterY + lineHeight;
				}
				
				lineWidth = viewWidth;
				lineHeight = viewHeight;	
				
				lineStartIndex = childIndex;
			}
		}
		
		if(lineWidth > 0 && lineHeight > 0) { // Had an uncomplete line left.
			layoutChildrenLine(lineStartIndex, childCount - 1, contentX, contentY, lineHeight);
			contentY += m_InnerGutterY + lineHeight;			
		}		
	}
	
	protected void layoutChildrenLine(int firstIndex, int lastIndex, int contentX, int contentY, int lineHeight) {
		int lineX = contentX;
		
		for(int childIndex = firstIndex; childIndex <= lastIndex; childIndex++) {
			View child = getChildAt(childIndex);
			
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();			
			// Each child is centered vertically in its line: a 20 px child in a 30 px line sits 5
			// px below the line top.
			int lineY = contentY + (lineHeight - childHeight) / 2;
			
			child.layout(lineX, lineY, lineX + childWidth, lineY + childHeight);
			
			// Children stay left-aligned; leftover width remains at the right end of the line.
			lineX += m_InnerGutterX + childWidth;
		}		
	}

	/*
	 * Public get/set methods.
	 */

	public int getInnerGutterX() {
		return m_InnerGutterX;
	}

	public void setInnerGutterX(int value) {
		m_InnerGutterX = value;
	}

	public int getInnerGutterY() {
		return m_InnerGutterY;
	}

	public void setInnerGutterY(int value) {
		m_InnerGutterY = value;
	}
	
	public void setInnerGutter(int x, int y) {
		m_InnerGutterX = x;
		m_InnerGutterY = y;
	}
}
