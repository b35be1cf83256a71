/*
 * Maps card-type integers to and from lowercase string keys and to display titles, and passes
 * view-class lookup and back-view creation to the CoreServiceImpl singleton. Type values run from
 * 1 to 11, plus 13, with 0 meaning unknown.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.flavors.modules.CoreServiceImpl;
import com.cynetor.stadium.ui.gameday.CardBackContentPanel;
import com.cynetor.vncore.ui.core.ContentPanel;

public class Card 
{
  //
  // Content type
  //
  public static class Type
  {
    public static final int Play = 1;
    public static final int News = 2;
    public static final int AroundMe = 3;
    public static final int Pickup = 4;
    public static final int Delivery = 5;
    public static final int Ticket = 6;
    public static final int AccessPass = 7;
    public static final int Directions = 8;
    public static final int Parking = 9;
    public static final int POI = 10;
    public static final int Live = 11;
    public static final int NoFood = 13;

    public static final int Unknwon = 0;

    /**
     * Count is 16, above the highest defined value of 13, so it is not the number of defined
     * types.
     */
    public static final int Count = 16;
    
    /**
     * Matching ignores case, so "PARKING" gives 9. A null or unmatched string gives Unknwon. Two
     * keys differ from their constant names: "loyalty" maps to AccessPass and "orders" maps to
     * NoFood.
     */
    public static int fromString(String typeString)
    {
      int type = Unknwon;
      
      if (typeString != null)
      {
        if (typeString.equalsIgnoreCase("play"))
          type = Play;
        else if (typeString.equalsIgnoreCase("news"))
          type = News;
        else if (typeString.equalsIgnoreCase("around_me"))
          type = AroundMe;
        else if (typeString.equalsIgnoreCase("pickup"))
          type = Pickup;
        else if (typeString.equalsIgnoreCase("delivery"))
          type = Delivery;
        else if (typeString.equalsIgnoreCase("ticket"))
          type = Ticket;
        else if (typeString.equalsIgnoreCase("parking"))
          type = Parking;
        else if (typeString.equalsIgnoreCase("loyalty"))
          type = AccessPass;
        else if (typeString.equalsIgnoreCase("directions"))
          type = Directions;
        else if (typeString.equalsIgnoreCase("poi"))
          type = POI;
        else if (typeString.equalsIgnoreCase("live"))
          type = Live;
        else if (typeString.equalsIgnoreCase("orders"))
          type = NoFood;
      }
      
      return type;
    }
    
    /**
     * This is the inverse of fromString, so fromString(toString(t)) returns t for each defined
     * type. Unknwon and any undefined value give null, and fromString(null) returns Unknwon again.
     */
    public static String toString(int type)
    {
      String typeString = null;
      
      switch (type)
      {
        case Play:
          typeString = "play";
          break;
        case News:
          typeString = "news";
          break;
        case AroundMe:
          typeString = "around_me";
          break;
        case Pickup:
          typeString = "pickup";
          break;
        case Delivery:
          typeString = "delivery";
          break;
        case Ticket:
          typeString = "ticket";
          break;
        case Parking:
          typeString = "parking";
          break;
        case AccessPass:
          typeString = "loyalty";
          break;
        case Directions:
          typeString = "directions";
          break;
        case POI:
          typeString = "poi";
          break;
        case Live:
          typeString = "live";
          break;
        case NoFood:
          typeString = "orders";
          break;
      }
      
      return typeString;
    }
  };

  //
  // Content
  //
  public static String getTitle(int type)
  {
    // Unknwon and any type not listed give a null title.
    String title = null;

    switch (type)
    {
      case Card.Type.Play:
        title = "Replays";
        break;
      case Card.Type.News:
        title = "News";
        break;
      case Card.Type.AroundMe:
        title = "Around Me";
        break;
      case Card.Type.Pickup:
        title = "Pickup Order";
        break;
      case Card.Type.Delivery:
        title = "Delivery Order";
        break;
      case Type.NoFood:
        title = "Orders";
        break;
      case Card.Type.Ticket:
        title = "My Tickets";
        break;
      case Card.Type.Parking:
        title = "Parking";
        break;
      case Card.Type.AccessPass:
        title = "Faithful 49 Account";
        break;
      case Card.Type.Directions:
        title = "Game Day Commute";
        break;
      case Card.Type.POI:
        title = "Points Of Interest";
        break;
        
      case Card.Type.Live:
        title = "Live";
        break;
    }

    return title;
  }

  public static Class<?> getCardViewClass(int type)
  {
    // The mapping from type to view class belongs to the core service; this method only delegates.
    return CoreServiceImpl.getInstance().getCardViewClass(type);
  }

  public static CardBackContentPanel createBackView(Context context, int cardType)
  {
    ContentPanel view = CoreServiceImpl.getInstance().createBackView(context, cardType);
    // A null result passes through as null. A non-null ContentPanel that is not a
    // CardBackContentPanel makes the cast throw ClassCastException.
    return (view != null) ? (CardBackContentPanel)view : null;
  }
}
