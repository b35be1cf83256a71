/*
 * Parses one menu item from JSON into a name, a price, an inventory state and a companion
 * ProductInfo, and turns the price into a display label. load converts cents to a float dollar
 * price and inventory text to an InvetoryState code. Type and InvetoryState map between int codes
 * and text, giving Unknown or null for anything they don't match. Product.List parses an array of
 * items and finds one by exact menu item uuid.
 */
package com.cynetor.vncore.data.stadium;

import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product {

	protected String menuItemUuid;
	protected String name;
	protected float price;
	protected int inventoryState;
	protected int defaultQuantity;
	protected ProductInfo productInfo;

	protected Product() {
		super();
	}

	protected Product(JSONObject data) {
		super();

		this.load(data);
	}

	protected static Product fromJSON(JSONObject data) {
		return (data != null) ? new Product(data) : null;
	}

	protected void load(JSONObject data) {
		// ProductInfo is built from the same JSON object, so both views describe one item;
		// getPriceLabel relies on it being set.
		ProductInfo productInfo = new ProductInfo(data);

		this.productInfo = productInfo;
		this.menuItemUuid = Utils.JSON.optString(data, "menu_item_uuid", null);
		this.name = Utils.JSON.optString(data, "name", null);
		// Integer cents divided as float: 1250 gives 12.5, and a missing key falls back to 0,
		// which isFree reads as free.
		this.price = Utils.JSON.optInt(data, "price_in_cents", 0) / 100.f;
		// The fallback passed is the text form of Available; any text other than available or
		// unavailable, in any case, maps to Unknown.
		this.inventoryState = InvetoryState.fromString(
				Utils.JSON.optString(data, "inventory_state",
						InvetoryState.toString(InvetoryState.Available)));
		this.defaultQuantity = Utils.JSON.optInt(data, "default_quantity", 0);
	}

	public String getMenuItemUuid() {
		return this.menuItemUuid;
	}
	
	public String getName() {
		return this.name;
	}

	public float getPrice() {
		return this.price;
	}
	
	public int getInventoryState() {
		return this.inventoryState;
	}
	
	public int getDefaultQuantity() {
		return this.defaultQuantity;
	}

	public ProductInfo getProductInfo() {
		return this.productInfo;
	}

	public boolean isInventoryStateAvailable() {
		return this.inventoryState == InvetoryState.Available;
	}

	public boolean isFree() {
		// An exact float compare is enough here because a price of 0 cents divides to exactly 0.
		return this.price == 0.f;
	}

    /**
     * Returns "Free" for a zero price. Otherwise the ProductInfo default price wins when it is
     * positive: price 3.5 with default price 4 formats 4. When neither is positive the label is
     * null.
     */
    public String getPriceLabel() {
		String priceLabel = null;
		if (this.isFree())
		{
			priceLabel = "Free";
		}
		else {
			float price = (this.getProductInfo().getDefaultPrice() > 0) ? this.getProductInfo().getDefaultPrice() : this.getPrice();
			priceLabel = (price > 0) ? Utils.Str.formatPrice(price) : null;
		}

		return priceLabel;
    }

	public static class Type {

		public static final int Unknown = 0;
		public static final int Food = 1;
		public static final int Merchandise = 2;

		public static int fromString(String productType) {
			int type = Unknown;
			if (productType != null) {
				if (productType.compareToIgnoreCase("Food") == 0) {
					type = Food;
				} else if (productType.compareToIgnoreCase("Merchandise") == 0) {
					type = Merchandise;
				}
			}
			return type;
		}

		/**
		 * Returns null for any code other than the three constants.
		 */
		public static String toString(int productType) {
			String typeStr = null;

			switch (productType) {
				case Unknown:
					typeStr = "Unknown";
					break;

				case Food:
					typeStr = "Food";
					break;

				case Merchandise:
					typeStr = "Merchandise";
					break;
			}

			return typeStr;
		}
	}
	
	public static class InvetoryState {

		public static final int Unknown = 0;
		public static final int Available = 1;
		public static final int Unavailable = 2;
		
		public static int fromString(String state) {
			int queueType = Unknown;
			if (state != null) {
				if (state.compareToIgnoreCase("available") == 0) {
					queueType = Available;
				} else if (state.compareToIgnoreCase("unavailable") == 0) {
					queueType = Unavailable;
				}
			}
			return queueType;
		}

		/**
		 * Unknown has no case, so it maps to null; fromString turns that null back into Unknown.
		 */
		public static String toString(int queueType) {
			String typeStr = null;
			
			switch (queueType) {
			case Available:
				typeStr = "available";
				break;
			case Unavailable:
				typeStr = "unavailable";
				break;
			}
			
			return typeStr;
		}
	}
	
	public static class List extends ArrayList<Product> {
    	private static final long serialVersionUID = 1L;

    	public List() {
    		super();
    	}

		protected List(JSONArray list) {
			super();

			this.load(list);
		}

		protected static List fromJSON(JSONArray list) {
			return (list != null) ? new List(list) : null;
		}

		protected void load(JSONArray list) {
			// Clearing first makes a reload replace earlier content; entries that are not JSON
			// objects are skipped.
			this.clear();
			int count = (list != null) ? list.length() : 0;
			for (int i = 0; i < count; i++) {
				Product product = Product.fromJSON(list.optJSONObject(i));
				if (product != null) {
					this.add(product);
				}
			}
		}
		
		/**
		 * Exact, case-sensitive match on menu item uuid, unlike the case-insensitive POI lookups;
		 * returns the first match or null.
		 */
		public Product getProduct(String _menuItemUUID) {
			if (_menuItemUUID != null) {
				for (Product product : this) {
					if (product.getMenuItemUuid() != null && product.getMenuItemUuid().equals(_menuItemUUID)) {
						return product;
					}
				}
			}
			
			return null;
		}
	}
}
