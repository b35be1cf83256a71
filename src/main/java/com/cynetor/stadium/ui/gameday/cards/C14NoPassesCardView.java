/*
 * Builds a parking card for when the next game event has no valid parking ticket: a configured
 * tout image on top and two tappable command rows at the bottom, "Public Transit" and "Purchase
 * Parking". layoutContent places the tout, a white command backdrop and both row layers, then
 * calls layoutTransit and layoutPurchase. Those two read the size just given to their layer, so
 * each row must be laid out before its layout helper runs. Tapping transit hides the game-day
 * panel and requests a transit route. Tapping purchase opens the parking command only when
 * available events exist, and otherwise shows an alert.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.data.tickets.AvailableEvent;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

public class C14NoPassesCardView extends CardContentPanel
{
  //
  // Lifecycle
  //

  public C14NoPassesCardView(Context context)
  {
    // The card registers as the Parking type, so it competes for the same slot as other parking
    // cards.
    super(context, Card.Type.Parking);

    Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("noparking_card_tout");
    m_ToutImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);

    int fontSize;
    // Font size is 20 by default, 18 on medium screens and 16 on small ones; large screens keep
    // 20.
    fontSize = 20;
    if (Screen.isMedium())
      fontSize = 18;
    else if (Screen.isSmall())
      fontSize = 16;

    m_CommandsView = Utils.Layer.create(this, Color.WHITE);

    // The listener fields are instance initializers, which run after super() returns, so
    // m_TransitListener and m_PurchaseListener are already set when they are passed here.
    m_TransitLayer = BaseView.create(this, m_TransitListener);
    m_TransitSplitter = Utils.Splitter.create(m_TransitLayer, 0xffa5acaf);
    m_TransitIcon = Utils.Icon.create(m_TransitLayer, R.drawable.card_icon_publictransit);
    m_TransitLabel = Utils.Label.create(m_TransitLayer, "Public Transit", fontSize, 0xff191919, Font.Style.Book);
    m_TransitArrow = Utils.Icon.create(m_TransitLayer, R.drawable.next_indicator_g_05x13);

    m_PurchaseLayer = BaseView.create(this, m_PurchaseListener);
    m_PurchaseSplitter = Utils.Splitter.create(m_PurchaseLayer, 0xffa5acaf);
    m_PurchaseIcon = Utils.Icon.create(m_PurchaseLayer, R.drawable.card_icon_purchaseparking);
    m_PurchaseLabel = Utils.Label.create(m_PurchaseLayer, "Purchase Parking", fontSize, 0xff191919, Font.Style.Book);
    m_PurchaseArrow = Utils.Icon.create(m_PurchaseLayer, R.drawable.next_indicator_g_05x13);

    infoButton.setVisibility(View.GONE);
  }

  //
  // Instance creation
  //
  public static CardContentPanel createInstance(Context context, Object sourceItem)
  {
    // The source item is ignored because this card shows the same fixed content every time.
    return new C14NoPassesCardView(context);
  }

  //
  // Layout
  //
  protected void layoutContent(int x, int y, int w, int h)
  {
    super.layoutContent(x, y, w, h);

    int paneGutterX = Screen.ddpX(6);
    int paneGutterY = Screen.ddpY(6);

    x += paneGutterX;
    // Left, right and top are inset by the 6dp gutter, but h loses only the top gutter, so the
    // command rows can use the bottom gutter space.
    w = Math.max(w - paneGutterX * 2, 0);
    y += paneGutterY;
    h = Math.max(h - paneGutterY, 0);

    // The tout keeps its aspect ratio from the image spec: a width of 300 with a ratio of 0.5
    // gives a height of 150.
    int toutHeight = (int)(w * m_ToutImageControl.getHeightRatio());
    m_ToutImageControl.layout(x, y, x + w, y + toutHeight);

    // The row height is 40 units on small screens, 50 on medium and 80 on large, before ddpY
    // scales it.
    int commandHeight = 40;
    if (Screen.isMedium())
      commandHeight = 50;
    else if (Screen.isLarge())
      commandHeight = 80;

    commandHeight = Screen.ddpY(commandHeight);
    // With row height C and gutter g, the backdrop spans h-3C+g to h+g, which is three rows tall
    // while only two rows are placed in it.
    int commandsHeight = commandHeight * 3;
    int commandsBottomPadding = paneGutterY;
    int commandsSingleHeight = commandHeight;

    m_CommandsView.layout(x, h - commandsHeight + commandsBottomPadding, x + w, h - commandsHeight + commandsBottomPadding + commandsHeight);

    m_PurchaseLayer.layout(x, h - commandsSingleHeight + commandsBottomPadding, x + w, h - commandsSingleHeight + commandsBottomPadding + commandsSingleHeight);
    // This call reads m_PurchaseLayer's width and height, so it must come after the layer's layout
    // call.
    layoutPurchase();

    // Transit sits directly above the purchase command
    int paddingBetweenCommands = 0;
    // This evaluates to h+g-2C, the top edge of the transit row; with zero padding the row ends
    // exactly where the purchase row begins.
    int transitBottomY = h + commandsBottomPadding - commandsSingleHeight - commandsSingleHeight - paddingBetweenCommands;
    int transitLayerHeight = commandsSingleHeight;

    m_TransitLayer.layout(x, transitBottomY, x + w, transitBottomY + transitLayerHeight);
    layoutTransit();
  }

  //
  // Transit Panel Layout
  //
  protected void layoutTransit()
  {
    // Lays out the row's children in the layer's own coordinates: a splitter across the top, an
    // icon scaled to the inner height, an arrow at the right edge and the label between them.
    int layerWidth, layerHeight;

    int subLayerX = 0, subLayerY = 0;
    int subLayerWidth, subLayerHeight;

    subLayerWidth = layerWidth = m_TransitLayer.getWidth();
    subLayerHeight = layerHeight = m_TransitLayer.getHeight();

    // The splitter is at least 1 pixel high even if ddpY(1) yields 0.
    int splitterHeight = Math.max(Screen.ddpY(1), 1);
    m_TransitSplitter.layout(subLayerX, subLayerY, subLayerX + subLayerWidth, subLayerY + splitterHeight);

    int paneGutterX = Screen.ddpX(6);
    int paneGutterY = Screen.ddpY(6);
    // Both gutters are 3% of the row width; a row 300 wide gets 9 on each side.
    int innerGutterX = (int)(layerWidth * 0.03);
    int outterGutterX = (int)(layerWidth * 0.03);
    subLayerX += paneGutterX;
    subLayerWidth = Math.max(layerWidth - paneGutterX * 2, 0);
    subLayerY += paneGutterY;
    subLayerHeight = Math.max(layerHeight - paneGutterY * 2, 0);

    int iconWidth;
    // Measuring with spec 0 (UNSPECIFIED) makes the icon report its drawable's natural size.
    m_TransitIcon.measure(0, 0);
    // The icon width is scaled to keep the drawable's aspect ratio: a 24x24 drawable in an inner
    // height of 36 becomes 36 wide. A zero height would divide by zero, so the width falls back to
    // 0.
    if (m_TransitIcon.getMeasuredHeight() > 0)
      iconWidth = m_TransitIcon.getMeasuredWidth() * subLayerHeight / m_TransitIcon.getMeasuredHeight();
    else
      iconWidth = 0;
    int iconHeight = subLayerHeight;
    // iconHeight equals subLayerHeight, so this offset is always 0.
    int iconOffset = (subLayerHeight - iconHeight) / 2;
    m_TransitIcon.layout(subLayerX + iconOffset, subLayerY + iconOffset, subLayerX + iconOffset + iconWidth, subLayerY + iconOffset + iconHeight);
    subLayerX += iconOffset + iconWidth + innerGutterX;
    subLayerWidth = Math.max(subLayerWidth - iconOffset - iconWidth - innerGutterX - outterGutterX, 0);

    m_TransitArrow.measure(0, 0);
    int arrowWidth = m_TransitArrow.getMeasuredWidth();
    int arrowHeight = m_TransitArrow.getMeasuredHeight();
    // The arrow keeps its natural size, is right-aligned within the remaining width and is
    // centered vertically.
    m_TransitArrow.layout(subLayerX + subLayerWidth - arrowWidth, subLayerY + (subLayerHeight - arrowHeight) / 2, subLayerX + subLayerWidth - arrowWidth + arrowWidth, subLayerY + (subLayerHeight - arrowHeight) / 2 + arrowHeight);
    // The label ends before the arrow, separated from it by the inner and outer gutters together.
    subLayerWidth = Math.max(subLayerWidth - arrowWidth - innerGutterX - outterGutterX, 0);

    // AT_MOST caps the label to the space left; its measured height is then used to center it
    // vertically.
    m_TransitLabel.measure(View.MeasureSpec.makeMeasureSpec(subLayerWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(subLayerHeight, View.MeasureSpec.AT_MOST));
    int labelHeight = m_TransitLabel.getMeasuredHeight();
    m_TransitLabel.layout(subLayerX, subLayerY + (subLayerHeight - labelHeight) / 2, subLayerX + subLayerWidth, subLayerY + (subLayerHeight - labelHeight) / 2 + labelHeight);
  }

  //
  // Purchase Panel Layout
  //
  protected void layoutPurchase()
  {
    // Repeats layoutTransit step for step on the purchase widgets, so the two rows stay aligned
    // only if any change to one is made to the other.
    int layerWidth, layerHeight;

    int subLayerX = 0, subLayerY = 0;
    int subLayerWidth, subLayerHeight;

    subLayerWidth = layerWidth = m_PurchaseLayer.getWidth();
    subLayerHeight = layerHeight = m_PurchaseLayer.getHeight();

    int splitterHeight = Math.max(Screen.ddpY(1), 1);
    m_PurchaseSplitter.layout(subLayerX, subLayerY, subLayerX + subLayerWidth, subLayerY + splitterHeight);

    int paneGutterX = Screen.ddpX(6);
    int paneGutterY = Screen.ddpY(6);
    int innerGutterX = (int)(layerWidth * 0.03);
    int outterGutterX = (int)(layerWidth * 0.03);
    subLayerX += paneGutterX;
    subLayerWidth = Math.max(layerWidth - paneGutterX * 2, 0);
    subLayerY += paneGutterY;
    subLayerHeight = Math.max(layerHeight - paneGutterY * 2, 0);

    int iconWidth;
    m_PurchaseIcon.measure(0, 0);
    if (m_PurchaseIcon.getMeasuredHeight() > 0)
      iconWidth = m_PurchaseIcon.getMeasuredWidth() * subLayerHeight / m_PurchaseIcon.getMeasuredHeight();
    else
      iconWidth = 0;
    int iconHeight = subLayerHeight;
    int iconOffset = (subLayerHeight - iconHeight) / 2;
    m_PurchaseIcon.layout(subLayerX + iconOffset, subLayerY + iconOffset, subLayerX + iconOffset + iconWidth, subLayerY + iconOffset + iconHeight);
    subLayerX += iconOffset + iconWidth + innerGutterX;
    subLayerWidth = Math.max(subLayerWidth - iconOffset - iconWidth - innerGutterX - outterGutterX, 0);

    m_PurchaseArrow.measure(0, 0);
    int arrowWidth = m_PurchaseArrow.getMeasuredWidth();
    int arrowHeight = m_PurchaseArrow.getMeasuredHeight();
    m_PurchaseArrow.layout(subLayerX + subLayerWidth - arrowWidth, subLayerY + (subLayerHeight - arrowHeight) / 2, subLayerX + subLayerWidth - arrowWidth + arrowWidth, subLayerY + (subLayerHeight - arrowHeight) / 2 + arrowHeight);
    subLayerWidth = Math.max(subLayerWidth - arrowWidth - innerGutterX - outterGutterX, 0);

    m_PurchaseLabel.measure(View.MeasureSpec.makeMeasureSpec(subLayerWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(subLayerHeight, View.MeasureSpec.AT_MOST));
    int labelHeight = m_PurchaseLabel.getMeasuredHeight();
    m_PurchaseLabel.layout(subLayerX, subLayerY + (subLayerHeight - labelHeight) / 2, subLayerX + subLayerWidth, subLayerY + (subLayerHeight - labelHeight) / 2 + labelHeight);
  }

  //
  // State
  //
  public void activate()
  {
    super.activate();

    // The tout image is refreshed each time the card becomes active.
    m_ToutImageControl.update();
  }

  public void deactivate()
  {
    super.deactivate();
  }

  //
  // Transitional Handling
  //
  public void onPanelDidShow()
  {
    super.onPanelDidShow();

    updateContent();
  }

  //
  // Model Handling
  //
  protected void updateContent()
  {
    // This runs whenever the panel finishes showing, and it resets the icons to the same drawables
    // set at construction.
    m_ToutImageControl.update();

    m_TransitIcon.setImageResource(R.drawable.card_icon_publictransit);
    m_PurchaseIcon.setImageResource(R.drawable.card_icon_purchaseparking);
  }

  //
  // Event Handlers
  //
  protected View.OnClickListener m_DirectionsListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      // The game-day panel is hidden before the driving route command is issued.
      MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
      MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Drive), null);
    }
  };

  protected View.OnClickListener m_TransitListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
      MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Transit), null);
    }
  };

  protected View.OnClickListener m_PurchaseListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      // Purchase opens only for a non-empty list; a null list and an empty list both lead to the
      // alert.
      AvailableEvent.List avaiableList = Tickets.getInstance().getAvailableEvents(2);
      if (avaiableList != null && avaiableList.size() > 0)
      {
        MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
        MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);
      }
      else
      {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
    
        // String.format with no arguments returns the text unchanged; it is used as the dialog
        // title, and the dialog has no body.
        String message = String.format("No parking passes available for purchase at this time.");
        alert.setTitle(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
          // The OK handler does nothing; AlertDialog buttons dismiss the dialog on their own.
          public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.show();
      }
    }
  };

  //
  // Source items
  //
  public static ArrayList<?> getAvailableSourceItems()
  {
    // The result is null when the event has valid parking tickets, and a list holding one null
    // element when it has none, so callers must handle null.
    ArrayList<Object> sourceItems = null;
    GameEvents.GameEvent event = GameEvents.getInstance().getNextEvent();
    // Only valid Park-type tickets for the next game event count.
    Tickets.List tickets = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Park, event, Tickets.Ticket.TicketState.VALID, true);
    if (tickets == null || tickets.size() <= 0)
    {
      sourceItems = new ArrayList<Object>();
      sourceItems.add(null);
    }
    return sourceItems;
  }

  //
  // Layout widgets
  //
  protected ImageControl m_ToutImageControl;

  /**
   * This is the white backdrop drawn behind both command rows.
   */
  protected View m_CommandsView;

  /**
   * Each row layer owns its splitter, icon, label and arrow, so those children are positioned
   * relative to the layer.
   */
  protected ViewGroup m_TransitLayer;
  protected View m_TransitSplitter;
  protected ImageView m_TransitIcon;
  protected TextView m_TransitLabel;
  protected ImageView m_TransitArrow;

  protected ViewGroup m_PurchaseLayer;
  protected View m_PurchaseSplitter;
  protected ImageView m_PurchaseIcon;
  protected TextView m_PurchaseLabel;
  protected ImageView m_PurchaseArrow;
}
