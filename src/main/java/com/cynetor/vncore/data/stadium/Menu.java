/*
 * Builds a stand menu from one JSON object and answers lookups over its products. The constructor
 * hands the object to load, which copies the scalar settings into fields. It also turns the
 * service type and crowdedness text into int codes through the Stand helpers, builds the optional
 * image specs and reads the product groups. The getters only return those fields, while
 * getServiceFeeProduct, getProduct and getProductGroups search the loaded groups and their
 * variants. Menu.List parses a stand_menus array into menus and picks one by service type.
 */
package com.cynetor.vncore.data.stadium;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu {

	protected String m_StandMenuUuid;
	protected String m_MicroMenuId;
	protected String serviceTypeName;
    protected String displayName;
    protected String displayDescription;
    protected float  taxRate;
    protected boolean showWaitWarn;
    protected String disabledMessage;
    protected String waitWarnMessage;
    protected Configs.ConfigImageSpec toutImageSpec;
    protected Configs.ConfigImageSpec listBlockImageSpec;
    /**
     * Int code derived from serviceTypeName in load, so the two always describe the same service
     * type.
     */
    protected int m_ServiceType;
    /**
     * Product groups read from the items or menu_items array; may be null, which every search
     * method below checks first.
     */
    protected ProductGroup.List m_Products;
    protected boolean m_DeliveryWaitWarn;
    protected boolean m_ExpressWaitWarn;
	protected int m_AlcoholLimit;
    protected float m_MaxTotalPrice;
    protected boolean m_AlcoholEnabled;
    protected boolean m_OrdersEnabled;
    protected int crowdedness;
    protected int m_WaitTime;
    protected boolean usesQRCode;
    protected int usageType;

	protected Menu() {
		super();
	}

	protected Menu(JSONObject data) {
		super();

		this.load(data);
	}

	/**
	 * Returns null for a null object, so load, which reads data without a null check, is only
	 * reached with a real object.
	 */
	protected static Menu fromJSON(JSONObject data) {
		return (data != null) ? new Menu(data) : null;
	}

	protected void load(JSONObject data) {
		this.serviceTypeName = Utils.JSON.optString(data, "service_type", null);
		// The code is computed from the text just stored, so changing how serviceTypeName is read
		// also changes getServiceType and Menu.List.getMenu.
		this.m_ServiceType = Stand.Type.fromString(this.serviceTypeName);

		// Usage type: 1 = QR code, 2 = no QR code, 0 = not specified
		if (data.has("uses_qr_code")) {
			this.usesQRCode = Utils.JSON.optBoolean(data, "uses_qr_code", false);
			this.usageType  = this.usesQRCode ? 1 : 2;
		} else {
			// usesQRCode keeps its default false here, so usageType 0 is the only way to tell a
			// missing uses_qr_code key from an explicit false.
			usageType = 0;
		}

		this.displayName = Utils.JSON.optString(data, "display_name", null);
		this.displayDescription = Utils.JSON.optString(data, "display_description", null);
		this.taxRate = Utils.JSON.optFloat(data, "tax_rate", 0.f);
		this.m_MicroMenuId = Utils.JSON.optString(data, "micros_menu_id", null);
		this.m_StandMenuUuid = Utils.JSON.optString(data, "stand_menu_uuid", null);
		this.m_OrdersEnabled = Utils.JSON.optBoolean(data, "orders_enabled", false);
		this.m_AlcoholEnabled = Utils.JSON.optBoolean(data, "alcohol_enabled", false);
		this.m_AlcoholLimit = Utils.JSON.optInt(data, "alcohol_limit", 0);
		// Read as a whole-dollar int and widened to float, so a value sent as 12.5 is not kept
		// with its fraction.
		this.m_MaxTotalPrice = Utils.JSON.optInt(data, "max_order_amount_in_dollars", 0);
		// 40 minutes is passed as the fallback, unlike the other numeric settings, which fall back
		// to 0.
		this.m_WaitTime = Utils.JSON.optInt(data, "wait_time_in_minutes", 40);
		this.m_DeliveryWaitWarn = Utils.JSON.optBoolean(data, "show_delivery_wait_warning", false);
		this.m_ExpressWaitWarn = Utils.JSON.optBoolean(data, "show_express_pickup_wait_warning", false);
		this.showWaitWarn = Utils.JSON.optBoolean(data, "show_wait_warning", false);
		this.disabledMessage = Utils.JSON.optString(data, "disabled_message", null);
		this.waitWarnMessage = Utils.JSON.optString(data, "wait_warning_message", null);
		// Crowdedness is stored as the int code the Stand helper gives for the text, not as the
		// text itself.
		this.crowdedness = Stand.Crowdedness.fromString(Utils.JSON.optString(data, "crowdedness", null));

		// Each image spec is only built when its object is present; otherwise the field stays null
		// and its getter returns null.
		JSONObject toutData = data.optJSONObject("tout");
		if (toutData != null) {
			this.toutImageSpec = new Configs.ConfigImageSpec(toutData);
		}

		JSONObject listBlockData = data.optJSONObject("list_block");
		if (listBlockData != null) {
			this.listBlockImageSpec = new Configs.ConfigImageSpec(listBlockData);
		}

		// The items array is read first; menu_items is tried only when that result is null.
		this.m_Products = ProductGroup.List.fromJSON(data.optJSONArray("items"));
		if (this.m_Products == null) {
			this.m_Products = ProductGroup.List.fromJSON(data.optJSONArray("menu_items"));
		}
	}

	public String getServiceTypeName() {
		return this.serviceTypeName;
	}

	public int getServiceType() {
		return this.m_ServiceType;
	}

	public boolean isUsesQRCode() {
		return this.usesQRCode;
	}

	public int getUsageType() {
		return this.usageType;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getDisplayDescription() {
		return this.displayDescription;
	}

	public float getTaxRate() {
		return this.taxRate;
	}

    public String getMicroMenuId() {
        return m_MicroMenuId;
    }

    public String getStandMenuUuid() {
        return m_StandMenuUuid;
    }

    public boolean isOrdersEnabled() {
		return this.m_OrdersEnabled;
    }

    public boolean isAlcoholEnabled() {
        return m_AlcoholEnabled;
    }

	public int getAlcoholLimit() {
		return m_AlcoholLimit;
	}

	public float getMaxTotalPrice() {
		return m_MaxTotalPrice;
	}

    public int getWaitTime() {
        return m_WaitTime;
    }

    public boolean isShowWaitWarn() {
		return this.showWaitWarn;
    }

    public String getDisabledMessage() {
        return disabledMessage;
    }

    public String getWaitWarnMessage() {
        return waitWarnMessage;
    }

    public int getCrowdedness() {
		return this.crowdedness;
	}

	public boolean isDeliveryWaitWarn() {
    	return m_DeliveryWaitWarn;
    }

    public boolean isExpressWaitWarn() {
    	return m_ExpressWaitWarn;
    }

	public Configs.ConfigImageSpec getToutImageSpec() {
		return this.toutImageSpec;
	}

	public Configs.ConfigImageSpec getListBlockImageSpec() {
		return this.listBlockImageSpec;
	}

    public ProductGroup.List getProductGroups() {
    	return m_Products;
    }

    /**
     * Walks the groups in order and returns the first variant of the first group whose ProductInfo
     * is flagged as a service fee and has at least one variant; returns null when there are no
     * groups or none matches.
     */
    public Product getServiceFeeProduct() {
    	Product serviceFeeProduct = null;
    	if (m_Products != null) {
    		for (ProductGroup productGroup : m_Products) {
    			ProductInfo productInfo = productGroup.getProductInfo();
    			if (productInfo.isServiceFee() && productGroup.getProductVariants().size() > 0) {
    				serviceFeeProduct = productGroup.getProductVariants().get(0);
    				break;
				}
			}
		}
		return serviceFeeProduct;
	}

    /**
     * Searches every variant of every group in order and returns the first whose menu item uuid
     * equals the argument exactly, case included; null when the uuid or the product groups are
     * null or nothing matches.
     */
    public Product getProduct(String menuItemUuid) {
    	if (menuItemUuid == null || m_Products == null) {
    		return null;
		}
		for (ProductGroup productGroup : m_Products) {
			Product.List variantProduct = productGroup.getProductVariants();
			for (Product product : variantProduct) {
				String currentMenuItem = product.getMenuItemUuid();
				if (currentMenuItem != null && currentMenuItem.equals(menuItemUuid)) {
					return product;
				}
			}
		}
		return null;
    }

    /**
     * Returns null for a null uuid list and an empty list when the menu has no products. For each
     * uuid in turn, every group holding a matching variant is appended; the break only ends the
     * scan of that group's variants. So results follow uuid order, and a group can appear more
     * than once: uuids [a, b] with group G holding variants a and b gives [G, G].
     */
    public ProductGroup.List getProductGroups(java.util.List<String> menuItemUuids) {
    	if (menuItemUuids == null) {
			return null;
		}

		ProductGroup.List foundProductGroups = new ProductGroup.List();
		if (m_Products == null) {
			return foundProductGroups;
		}
		for (String itemUuid : menuItemUuids) {
			for (ProductGroup productGroup : m_Products) {
				Product.List variantProduct = productGroup.getProductVariants();
				for (Product product : variantProduct) {
					String currentMenuItem = product.getMenuItemUuid();
					if (currentMenuItem != null && currentMenuItem.equals(itemUuid)) {
						foundProductGroups.add(productGroup);
						break;
					}
				}
			}
		}

		return foundProductGroups;
	}

	/**
	 * List of menus parsed from a JSON array, with a lookup by service type code.
	 */
	public static class List extends ArrayList<Menu> {
    	private static final long serialVersionUID = 1L;

    	public List() {
    		super();
    	}

		protected List(JSONArray list) {
			super();

			this.load(list);
		}

		public static List fromJSON(JSONArray list) {
			return (list != null) ? new List(list) : null;
		}

		public static List fromJSON(JSONObject data) {
			// Expects the menus under a stand_menus array; a null object or a missing array gives
			// null rather than an empty list.
			return (data != null) ? List.fromJSON(data.optJSONArray("stand_menus")) : null;
		}

		protected void load(JSONArray list) {
			// Clearing first makes load replace any earlier content. Array entries that are not
			// objects come back null from optJSONObject and are skipped, so the list can be
			// shorter than the array.
			this.clear();
			int count = (list != null) ? list.length() : 0;
			for (int i = 0; i < count; i++) {
				Menu menu = Menu.fromJSON(list.optJSONObject(i));
				if (menu != null) {
					this.add(menu);
				}
			}
		}

		/**
		 * Returns the first menu whose service type code equals vendorType, or null when none
		 * does.
		 */
		public Menu getMenu(int vendorType) {
			for (Menu menu : this) {
				if (menu.getServiceType() == vendorType) {
					return menu;
				}
			}
			return null;
		}
	}
}
