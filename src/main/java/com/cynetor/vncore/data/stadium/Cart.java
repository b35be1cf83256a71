package com.cynetor.vncore.data.stadium;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cynetor.vncore.data.Settings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart {
  public static class Listener{
    public void onProductQuantityChanged(Product product) {}
    public void onAlchoholLimitAccessChanged() {}
    public void onUpdatedModifierKey() {}
  }
  
  /**
   * Keyed by menu item UUID in insertion order, so products list in the order they were first
   * added. A product is present only while it has at least one unit.
   */
  protected Map<String, Product> m_Products = new LinkedHashMap<String, Product>();
  /**
   * Per menu item UUID, one inner list of modifier keys per unit. A product's quantity is the size
   * of its outer list, so the two maps must gain and lose keys together.
   */
  protected Map<String, ArrayList<ArrayList<String>>> modifiersLists = new HashMap<String, ArrayList<ArrayList<String>>>();
  protected Stand m_Stand;  
  protected Menu m_Menu;  

  private String friendName;
  private String friendPhone;
  private Seat friendSeat;

  /**
   * Weak keys: a listener referenced only from here can be collected and silently stop receiving
   * notifications. The caller must hold its own reference.
   */
  protected Map<Listener, Void> m_Listerners = new WeakHashMap<Listener, Void>();
  
  private boolean alcoholWarnMessageShowed = false;

  public Collection<Product> getProducts() {
    return m_Products.values();
  }
  
  /**
   * Returns 0 for a product with no UUID or one not in the cart.
   */
  public int getQuantityForProduct( Product product ) {
    String menuItemUuid = product.getMenuItemUuid();
    ArrayList<ArrayList<String>> modifiersList = menuItemUuid != null 
                                               ? modifiersLists.get(menuItemUuid) 
                                               : null;    
    return modifiersList != null 
         ? modifiersList.size() 
         : 0;
  }
  
  public int getQuantityForProductGroup( ProductGroup productGroup ) {
    int quantity = 0;
    
    ArrayList<Product> productVariants = productGroup.getProductVariants();
    for( Product productVariant : productVariants ) {
      quantity += getQuantityForProduct( productVariant );
    }
    
    return quantity;
  }
  
  /**
   * Silently does nothing without a UUID or while orders are disabled. Negative quantities become
   * 0, which removes the product.
   */
  public void setProductQuantity( Product product, int quantity ) {
    // checking state
    String menuItemUuid = (product != null)
                        ? product.getMenuItemUuid()
                        : null;
    if ( menuItemUuid == null ) {
      return;
    }  
    
    // checking state
    boolean ordersEnabled = (m_Menu != null)
                          ? m_Menu.isOrdersEnabled()
                          : false;
    if ( !ordersEnabled ) {
      return;
    }
    
    // ignoring invalid quantity value
    if ( quantity < 0 ) {
      quantity = 0;
    }
    
    // same quantity
    if ( quantity == getQuantityForProduct( product ) ) {
      return;
    }
    
    ProductInfo productInfo = product.getProductInfo();
    
    // If we have an alcohol warning message and the product is alcohol,
    // display the warning message.
    // The warning message is displayed only once.
    if (m_Stand.getAlcoholWarningMessage() != null 
         && 
         m_Stand.getAlcoholWarningMessage().length() > 0
         &&
         productInfo.isAlcohol()
         &&
         m_Stand.getAlcoholWarningMessage() != null
         &&
         this.alcoholWarnMessageShowed == false ) {             
      showMessage(m_Stand.getAlcoholWarningMessage());
      // The flag lives on this Cart instance, so a new Cart shows the warning again.
      this.alcoholWarnMessageShowed = true;
    }
    // If we have an alcohol limit
    // check if we have an alcohol item, if so, looping 
    // the cart and compare with the alcohol limit

    // totalOldAlcoholQuantity is used to know what was the alchohol limit access 
    // for the menu before the quantity for the product has changed.
    // totalNewAlcoholQuantity is used to know how many alcohol products (limit access) 
    // there is in the menu.
    // Both properties are required to know if the alchohol limit access has to be updated
    // or not after the quantity for the product has changed (like if it wasn't the alchohol
    // limit access and now it is or vice versa).
    int totalOldAlcoholQuantity = 0;
    int totalNewAlcoholQuantity = 0;
    
    // A limit of 0 or less means alcohol is unlimited.
    if (m_Menu.getAlcoholLimit() > 0 && productInfo.isAlcohol()) {
      
      // With alcohol disabled, an alcohol item's quantity cannot change at all, not even
      // downwards.
      if (!m_Menu.isAlcoholEnabled()) {
        return;
      }
      
      // Looping and getting the total alcohol limit quantity
      // for the menu.
      for (Product cartProduct : m_Products.values()) { 
        ProductInfo currentProductInfo = cartProduct.getProductInfo();
        if (currentProductInfo.isAlcohol()) {
          int alchoholProductQuantity = getQuantityForProduct( cartProduct );
          
          // The old total counts every alcohol unit. The new total leaves out this product's
          // current units and adds the requested quantity instead. Example: limit 4, 2 of A and 1
          // of B in the cart, A set to 3: old is 3, new is 1 + 3 = 4.
          totalOldAlcoholQuantity += alchoholProductQuantity; 
          
          if (!cartProduct.getMenuItemUuid().equals(menuItemUuid)) {       
            totalNewAlcoholQuantity += alchoholProductQuantity;
          }        
        }
      }
        
      totalNewAlcoholQuantity += quantity;
      int menuAlcoholLimit = m_Menu.getAlcoholLimit();
                
      // If the last product added has the alcohol limit reached
      // showing the alcohol limit warning message
      if (menuAlcoholLimit <= totalNewAlcoholQuantity) {      
        showMessage(m_Stand.getAlcoholLimitMessage());
      }
      
      // If the current quantity is greater than the alcohol limit
      // that shouldn't be set to the product
      if (menuAlcoholLimit < totalNewAlcoholQuantity ) {
        return;
      }
    }
    
    applyQuantity( product, quantity );
    
    notifyListeners( "onProductQuantityChanged", product );   
        
    // If the alchohol limit access has changed
    if (m_Menu.getAlcoholLimit() > 0 && productInfo.isAlcohol()) {        
      // Comparing if the use had the alchohol limit access
      // before its post
      boolean wasAlchoholLimitReached = m_Menu.getAlcoholLimit() <= totalOldAlcoholQuantity;      
            
      // The use is going to have alchohol limit access after its post?
      boolean isAlchoholLimitReached = m_Menu.getAlcoholLimit() <= totalNewAlcoholQuantity;             
            
      if (wasAlchoholLimitReached != isAlchoholLimitReached ) {  
        notifyListeners("onAlchoholLimitAccessChanged", product);
      }
    } 
  }
  
  /**
   * Quantity is the number of inner lists. Growing appends units at the end, and shrinking drops
   * the newest units, so the earlier units keep their modifiers.
   */
  private void applyQuantity( Product product, int quantity ) {
    String menuItemUuid = product.getMenuItemUuid();
  
    if ( quantity > 0 ) {
      //Modifiers list
      ArrayList<ArrayList<String>> modifiersList = modifiersLists.get( menuItemUuid );
      
      // Getting the modifiers list for the product if set
      if ( modifiersList == null ) {
        modifiersList = new ArrayList<ArrayList<String>>(); 
        
        modifiersLists.put( menuItemUuid, modifiersList );
      }
      
      // Getting the default modifiers for the product if defined
      ArrayList<String> defaultProductModifiers = 
          (product.productInfo.getDefaultModifiers() != null )
          ? new ArrayList<String>(product.productInfo.getDefaultModifiers())
          : new ArrayList<String>();      
      
      // Adding products to the modifiers list for the product
      // until reached the desired product quantity
      while ( modifiersList.size() < quantity ){
        modifiersList.add( new ArrayList<String>( defaultProductModifiers ) );
      }
      // Removing products from the modifiers list for the product
      // if the current quantity is less than the old quantity
      while ( quantity < modifiersList.size() ){
        modifiersList.remove( modifiersList.size() - 1 );
      }        
      
      m_Products.put(menuItemUuid, product);
    }
    else{
      m_Products.remove( menuItemUuid );
      modifiersLists.remove( menuItemUuid );
    }

  }
  
  private void showMessage(String message){    
    AlertDialog alert = new AlertDialog.Builder(Stadium.getInstance().getContext()).create();
    alert.setTitle(Settings.getInstance().getApplicationName());
    alert.setMessage(message);
    // A null click listener just dismisses the dialog.
    alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
    alert.show();
  }
  
  /**
   * Replaces the whole cart with the order's items. It clears first, so items skipped below leave
   * the cart without them.
   */
  public void setOrderContent( Order order ){
    if ( order == null ) {
      return;
    }
    
    // checking state
    if ( !m_Menu.isOrdersEnabled() ) {
      return;
    }
    
    m_Products.clear();
    modifiersLists.clear();
    
    int totalAlcoholQuantity = 0;
    
    for( Order.Item orderItem : order.getItems() ) {
      int quantity = orderItem.getQuantity();
      String menuItemUuid = orderItem.getMenuItemUuid();
      
      Product product = m_Menu.getProduct( orderItem.getMenuItemUuid() );
      
      // skipping products missing from the menu, and the service fee, which the cart adds itself
      if ( product == null || product.getProductInfo().isServiceFee() ) {
        continue;
      }
      
      if( quantity <= 0 || menuItemUuid == null) {        
        continue;
      }
      
      // If we have an alcohol limit
      // check if we have an alcohol item, if so, 
      // compare the running total with the alcohol limit
      if ( m_Menu.getAlcoholLimit() > 0 && product.getProductInfo().isAlcohol() ) {
        boolean limitReached = false;
        
        // Are alchohol items enabled?
        if ( !m_Menu.isAlcoholEnabled() ) {
          limitReached = true;
        }
        // Has the alcohol limit been reached?
        else if ( m_Menu.getAlcoholLimit() < totalAlcoholQuantity + quantity ) {
          limitReached = true;
        }
        else {
          totalAlcoholQuantity += quantity;        
        }
        
        // Was the limit reached? The item is skipped but listeners are still notified
        if ( limitReached ) {
          menuItemUuid = null;
        }
      }
      
      if ( menuItemUuid != null ) {
        ArrayList<ArrayList<String>> modifiersList = modifiersLists.get( menuItemUuid );      
        if( modifiersList == null ){
          modifiersList = new ArrayList<ArrayList<String>>();
          
          modifiersLists.put(menuItemUuid, modifiersList);
        }
        // Just to prevent any unwanted modifiers
        // from an existing modifiers of the order
        else{
          modifiersList.clear();
        }
        
        if( !m_Products.containsValue( product ) ){
          m_Products.put( menuItemUuid, product );
        }
        
        // Unit i takes the order's i-th modifier list when there is one, otherwise a copy of the
        // defaults, otherwise an empty list. Example: quantity 3 with one modifier list gives unit
        // 0 the order's modifiers and units 1 and 2 the defaults.
        for( Integer i = 0; i < quantity; i++ ) {
          Order.ModifierItem.List productEntryModifiersList = 
              (i >= 0 && orderItem.getModifiers() != null && i < orderItem.getModifiers().size())
                ? orderItem.getModifiers().get( i )
                : null;  
          
          ArrayList<String> modifiersKeys ;
        
          // Converting the modifiers from the server into modifiers keys
          if (productEntryModifiersList != null){
            modifiersKeys = new ArrayList<String>();
            
            for( Order.ModifierItem orderModifierItem : productEntryModifiersList ) {
              modifiersKeys.add( orderModifierItem.getMenuItemUuid() );
            }
          }
          // Getting the default modifiers of the product if a
          // modifiers has been defined
          else if( product.getProductInfo().getDefaultModifiers() != null ) {
            // Creating a new instance of the default modifiers
            // to put modifiersKeys in the main modifiersList
            // otherwise if the modifiersKeys is the default modifiers
            // it can cause conflicts because the main modifiersList
            // will be pointing to the same default modifiers during
            // all the loop.
            modifiersKeys = new ArrayList<String>(product.getProductInfo().getDefaultModifiers());          
          }
          else{
            modifiersKeys = new ArrayList<String>();
          }
          
          modifiersList.add( modifiersKeys );
        }
      }
      
      notifyListeners( "onProductQuantityChanged", product );
    }    
  }  
  
  public void clearAll() {
    ArrayList<Product> removedProducts = new ArrayList<Product>( m_Products.values() );
    m_Products.clear();
    modifiersLists.clear(); 
    
    for( Product removedProduct : removedProducts ) {
      notifyListeners( "onProductQuantityChanged", removedProduct );
    }
  }

  /**
   * Total number of units across all products, not the number of distinct products.
   */
  public int getTotalQuantity() {
    int result = 0;
    
    Set<String> values = m_Products.keySet();    
    for( String key : values ) {
      Product product = m_Products.get( key );
      result += getQuantityForProduct( product );
    }
    return result;
  }
  
  public float getTotalPrice() {
    float result = 0;
    
    for( Product product : m_Products.values() ) {
      ArrayList<ArrayList<String>> modifiersList = modifiersLists.get( product.getMenuItemUuid() );
      
      // Every unit pays the base price plus the price of each of its modifiers. Keys not found in
      // the product's modifier map add nothing.
      for( ArrayList<String> modifiersEntry : modifiersList ) {
        result += product.price;
        
        for( String modifierKey : modifiersEntry ) {
          Product modifierProduct = product.getProductInfo().getProductModifiers().get( modifierKey );
          if ( modifierProduct != null ) {
            result += modifierProduct.price;
          }
        }
      }      
    }
    
    Product serviceFeeProduct = getServiceFeeProduct();
    // The fee is added once per cart, not once per unit.
    if ( serviceFeeProduct != null ) {
      result += serviceFeeProduct.getPrice();
    }
    
    return result;
  }
  public int getTotalPriceInCents(){
    // Rounds to the nearest cent.
    return Math.round(getTotalPrice() * 100);
  }

  public Product getServiceFeeProduct() {
    // only service types 2 and 3 carry a service fee
    return (m_Menu != null && (m_Menu.getServiceType() == Stand.Type.Delivery || m_Menu.getServiceType() == Stand.Type.FriendDelivery))
         ? m_Menu.getServiceFeeProduct()
         : null; 
  }

  public int getTotalAlcoholQuantity() {
    int result = 0;
    
    for( Product product : m_Products.values() ) {
      ProductInfo productInfo = product.getProductInfo(); 
      if (productInfo.isAlcohol()) {
        result += getQuantityForProduct( product );
      }
    }
    
    return result;
  }
  
  public boolean isAlcoholLimitReached() {
    // False when no menu is set or the limit is 0 or less. True once the total equals the limit.
    return m_Menu != null 
         ? m_Menu.getAlcoholLimit() > 0 && m_Menu.getAlcoholLimit() <= getTotalAlcoholQuantity() 
         : false;
  }
  
  public boolean isEmpty() {
    return m_Products.isEmpty();
  }
  
  /**
   * Precondition: the product is in the cart and index is a valid unit index.
   */
  public boolean hasModifier( String modifierKey, Product product, int index ) {
    ArrayList<String> modifierKeys = getModifierKeys(product, index);
    
    return modifierKeys.contains(modifierKey);
  }

  /**
   * Returns null for an index outside the product's units. The product must be in the cart, since
   * its modifiers list is used without a null check.
   */
  private ArrayList<String> getModifierKeys( Product product, int index ){
    String menuItemUuid = product.getMenuItemUuid();
    ArrayList<ArrayList<String>> modifiersList = modifiersLists.get( menuItemUuid ); 
    ArrayList<String> modifierKeys = (index >= 0 && index < modifiersList.size())
        ? modifiersList.get( index )
        : null;
    
    return modifierKeys;
  }
  
  public int getSetModifiers( Product product, int index){    
    return getModifierKeys(product, index) != null 
         ? getModifierKeys(product, index).size() 
         : 0;    
  }
  
  /**
   * A removal is ignored once the unit has only the minimum number of modifiers. An addition that
   * exceeds the maximum drops the oldest key. Example: max 2 with [a, b], toggling c gives [b, c].
   */
  public void toggleModifier( String modifierKey, Product product, int index, boolean requestUpdate ) {
    
    int minMofifierSize = (product != null && product.getProductInfo() != null)
        ? product.getProductInfo().getMinModifiersCount()
        : 0;
    int maxMofifierSize = (product != null && product.getProductInfo() != null)
        ? product.getProductInfo().getMaxModifiersCount()
        : 0;

    ArrayList<String> moddfierKeys = getModifierKeys(product, index);
    
    if( moddfierKeys != null ) {
      if( moddfierKeys.contains( modifierKey ) ) {                
        if(moddfierKeys.size()>minMofifierSize){
          moddfierKeys.remove( modifierKey );
        }
      }
      else {
        moddfierKeys.add( modifierKey );
        
        // Removing the oldest modifiers to get the
        // last selected modifiers in the same total
        // to the maxMofifierSize
        if(moddfierKeys.size() > maxMofifierSize){
          moddfierKeys.remove(0);
        }
      }
      
      // Listeners are notified whenever the unit exists, even if the toggle changed nothing.
      if ( requestUpdate ) {
        notifyListeners( "onUpdatedModifierKey" );
      }
    }
  }
  
  /**
   * Returns null when the menu has no stand menu UUID or there is nothing to send.
   */
  public JSONObject toJSON() {
    JSONObject result = null;    
    
    if( m_Menu.getStandMenuUuid() == null ) {
      return result;
    }  
    
    try{
      JSONArray menuItems = new JSONArray();
      
      for( Product product : m_Products.values() ) {
        if ( product.getMenuItemUuid() == null ) {
          continue;
        }
        
        ArrayList<ArrayList<String>> modifiersList = modifiersLists.get( product.getMenuItemUuid() );
        if( modifiersList.size() > 0 ) {
          // Quantity is the number of units. The modifiers array, when present, has one slot per
          // unit in the same order.
          int quantity = modifiersList.size();  
          
          JSONObject productEntry = new JSONObject();        
          productEntry.put("menu_item_uuid", product.getMenuItemUuid());
          productEntry.put("quantity", quantity);          
          
          // entries without modifiers not written yet
          int nullModifiers = 0;
          // modifiers array
          JSONArray modifiers = null;
          
          for( ArrayList<String> modifiersEntry : modifiersList ) {
            // empty item
            if( modifiersEntry.size() == 0 ) {
              nullModifiers++;
              continue;
            }
            
            // new modifiers array
            JSONArray entryModifiers = new JSONArray();
            for( String modifiersKey : modifiersEntry ) {
              JSONObject entry = new JSONObject();
              entry.put("menu_item_uuid", modifiersKey );
              entryModifiers.put(entry);              
            }
            
            // null value
            if( modifiers == null ) {
              modifiers = new JSONArray();
            }
            // fill null modifiers
            while( nullModifiers > 0 ){
              modifiers.put(new JSONObject() );         
              nullModifiers--;
            }
            
            // add modifier
            modifiers.put(entryModifiers);  
          }
          
          if( modifiers != null ) {        
            // fill last null modifiers
            while( nullModifiers > 0 ){
              modifiers.put(new JSONObject() );         
              nullModifiers--;
            }
            // modifiers
            productEntry.put("modifiers", modifiers);
          }
                    
          // finally add item
          menuItems.put(productEntry);
        }
      }
      
      // service fee item for service types 2 and 3
      int serviceType = m_Menu.getServiceType(); 
      // The fee line goes out once, with quantity 1, and only when the order has other items.
      if ( ( serviceType == Stand.Type.Delivery || serviceType == Stand.Type.FriendDelivery ) && menuItems.length() > 0 ) {
        Product serviceFeeProduct = m_Menu.getServiceFeeProduct();
        
        if ( serviceFeeProduct != null && serviceFeeProduct.menuItemUuid != null ) {
          JSONObject jsonItem = new JSONObject();
          jsonItem.put("menu_item_uuid", serviceFeeProduct.menuItemUuid );
          jsonItem.put("quantity", 1);
          menuItems.put(jsonItem);
        }
      }
      
      // total check
      if( menuItems.length() > 0 ) {
        result = new JSONObject();
        result.put("stand_menu_uuid", m_Menu.getStandMenuUuid());
        result.put("order_menu_items", menuItems);
      }     
    }
    catch( JSONException e ){
      e.printStackTrace();
    }
    
    return result;
  }
  
  public Cart(){
  }

  public void addListener( Listener listener ) {
    m_Listerners.put( listener, null );
    
  }

  public void removeListener( Listener listener ) {
    m_Listerners.remove( listener );
  }

  /**
   * Listener methods are looked up reflectively on this class. A subclass returns its own listener
   * type to make its extra callbacks reachable.
   */
  protected Class getListenerClass() {
    return Listener.class;
  }
  
  protected void notifyListeners( String methodName ) {
    Method method = null;    
    Class listenerClass = getListenerClass();
    if ( listenerClass != null ) {
      try {
        // Unknown method names are ignored, and an exception thrown by one listener does not stop
        // the others.
        method = listenerClass.getMethod( methodName );
      } catch (Exception e) {
      }
    }    
    if ( method != null ) {      
      if ( m_Listerners != null ) {
        // Copying listeners as may be removed while iterating through them 
        Set<Listener> listeners = new HashSet<Listener>( m_Listerners.keySet() );
        
        for( Listener listener : listeners ) {
          try {
            method.invoke( listener );
          }
          catch (Exception e) {
          }
        }
      }
    }
  
  }
  
  protected void notifyListeners( String methodName, Object param ) {
    Method method = null;    
    Class listenerClass = getListenerClass();
    // The lookup uses the parameter's exact runtime class. A null parameter, or a listener method
    // declared with a different parameter type, finds no method and notifies no one.
    Class paramClass = (param != null) 
                     ? param.getClass()
                     : null;
    if ( listenerClass != null && paramClass != null ) {
      try {
        method = listenerClass.getMethod( methodName, paramClass );
      } catch (Exception e) {
      }
    }
    if ( method != null ) {      
      if ( m_Listerners != null ) {
        // Copying listeners as may be removed while iterating through them      
        Set<Listener> listeners = new HashSet<Listener>( m_Listerners.keySet() );
        
        for( Listener listener : listeners ) {
          try {
            method.invoke( listener, param );
          } 
          catch (Exception e) {
          }
        }
      }
    }
  }

  public Stand getStand() {
    return m_Stand;
  }

  public void setStand( Stand stand ) {
    m_Stand = stand;
  }
  
  public Menu getMenu() {
    return m_Menu;
  }

  public void setMenu( Menu menu ) {
    m_Menu = menu;
  }
  
  public String getFriendName() {
    return friendName;
  }
  
  public void setFriendName( String friendName ) {
    this.friendName = friendName;
  }
  
  public String getFriendPhone() {
    return friendPhone;
  }
  
  public void setFriendPhone( String friendPhone ) {
    this.friendPhone = friendPhone;
  }
  
  public Seat getFriendSeat() {
    return friendSeat;
  }
  
  public void setFriendSeat( Seat friendSeat ) {
    this.friendSeat = friendSeat;
  }
  
}
