/*
 * Draws a placeholder card front: a centered title near the top and a wrapping body of repeated
 * filler text beneath it, inset from the panel edges. Layout runs top-down and subtracts each
 * element's height from what remains.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class DummyCardView extends CardContentPanel 
{
  /**
   * The gutter is in unscaled units and goes through Screen.ddpY before use.
   */
  protected static final int m_ContentInnerGutterY = 30;

  protected DummyCardView(Context context)
  {
    // With a null title, string concatenation writes the text "null" into each repetition of the
    // body.
    this(context, null, Card.Type.Unknwon);
  }

  protected DummyCardView(Context context, String title, int cardType)
  {
    super(context, cardType);

    m_TitleView = Utils.Label.create(this, "", 24, 0xff595959, Font.Style.Regular, Gravity.CENTER);
    m_ContentView = Utils.Label.create(this, "", 16, 0xff7f7f7f, Font.Style.Regular, true);

    m_TitleView.setText(title);
    String content = "";
    for (int i = 0; i < 100; i++) {
        content = content + title + " content goes here; ";
    }
    m_ContentView.setText(content);
  }

  protected void layoutContent(int x, int y, int w, int h)
  {
    super.layoutContent(x, y, w, h);

    int contentPaneGutterX = Screen.ddpX(16);
    x += contentPaneGutterX;
    w = Math.max(w - contentPaneGutterX * 2, 0);

    int contentPaneGutterY = Screen.ddpY(16);
    y += contentPaneGutterY;
    h = Math.max(h - contentPaneGutterY * 2, 0);

    int infoButtonHeight = Screen.ddpY(50);
    // Content moves down by half of ddpY(50), and the height shrinks by the same amount.
    int contentY = y + infoButtonHeight / 2;
    h = Math.max(h - infoButtonHeight / 2, 0);

    int textHeight, textY;

    // Height spec 0 (UNSPECIFIED) lets the title take its natural height, and its width is capped
    // at w so it can be centered horizontally.
    m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
    textHeight = m_TitleView.getMeasuredHeight();
    m_TitleView.layout(x + (w - m_TitleView.getMeasuredWidth()) / 2, contentY, x + (w - m_TitleView.getMeasuredWidth()) / 2 + m_TitleView.getMeasuredWidth(), contentY + textHeight);

    int contentInnerGutterY = Screen.ddpY(m_ContentInnerGutterY);
    textY = contentY + textHeight + contentInnerGutterY;
    // The body gets what is left: with h 400, a title 30 high and a gutter of 30, the body is 340.
    textHeight = Math.max(h - textHeight - contentInnerGutterY, 0);
    m_ContentView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(textHeight, View.MeasureSpec.AT_MOST));
    // The body spans the full width, and its height is clamped to the space that remains.
    m_ContentView.layout(x, textY, x + w, textY + Math.min(m_ContentView.getMeasuredHeight(), textHeight));
  }

  protected TextView m_TitleView;
  protected TextView m_ContentView;
}
