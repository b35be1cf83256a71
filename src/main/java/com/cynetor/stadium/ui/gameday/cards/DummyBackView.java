/*
 * Draws a placeholder card back: the title is centered in the header band and a wrapping body
 * repeats filler text below it. The protected constructor creates empty labels, and the public one
 * fills them from the title.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cynetor.stadium.ui.gameday.CardBackContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class DummyBackView extends CardBackContentPanel 
{
  protected DummyBackView(Context context)
  {
    super(context, Card.Type.Unknwon);
    
    m_TitleView = Utils.Label.create(this, "", 24, 0xfff2f2f2, Font.Style.Regular);
    m_ContentView = Utils.Label.create(this, "", 16, 0xffbfbfbf, Font.Style.Regular, true);
  }
  
  public DummyBackView(Context context, String title)
  {
    this(context);
    
    m_TitleView.setText(title);
    String content = "";
    // The title is repeated 100 times so the body overflows and wraps.
    for (int i = 0; i < 100; i++)
    	content = content + title + " content goes here; ";
    m_ContentView.setText(content);
  }
  
  protected void layoutContent(int x, int y, int w, int h)
  {
    // The header height comes from the superclass and sets the band the title is centered in.
    int headerHeight = m_HeaderHeight;
    
    m_TitleView.measure(0, 0);
    
    int contentWidth = m_TitleView.getMeasuredWidth();
    int contentHeight = m_TitleView.getMeasuredHeight();
    // The title is centered vertically in the header band: a header of 60 and text 30 high gives
    // y+15.
    int contentY = y + (headerHeight - contentHeight) / 2;
    
    contentWidth = m_TitleView.getMeasuredWidth();
    int contentX = x + (w - contentWidth) / 2;
    m_TitleView.layout(contentX, contentY, contentX + contentWidth, contentY + contentHeight);
    
    // The body starts below the header and is inset by 20dp on every side.
    contentY = y + headerHeight;
    h = Math.max(h - headerHeight, 0);
    
    int contentPaneGutterX = Screen.ddpX(20);
    contentX = x + contentPaneGutterX;
    contentWidth = Math.max(w - contentPaneGutterX * 2, 0);
    
    int contentPaneGutterY = Screen.ddpY(20);
    contentY += contentPaneGutterY;
    h = Math.max(h - contentPaneGutterY * 2, 0);
    contentHeight = h;
    
    m_ContentView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST));
    // The body is clamped to the available box, so text longer than the box is cut off at the
    // view's bounds.
    m_ContentView.layout(contentX, contentY, contentX + Math.min(m_ContentView.getMeasuredWidth(), contentWidth), contentY + Math.min(m_ContentView.getMeasuredHeight(), contentHeight));
  }
  
  protected TextView m_TitleView;
  protected TextView m_ContentView;
}
