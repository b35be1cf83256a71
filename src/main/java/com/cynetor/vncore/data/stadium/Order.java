/*
 * Turns server JSON into order objects and answers questions about them. Order.fromJSON hands a
 * JSON object to load, which reads each field through the Utils.JSON helpers and builds the nested
 * Seat, Stand, SubmissionResult, Item and ModifierItem objects. Order.List does the same for a
 * JSON array, then offers counters and filters that build new lists without touching the receiver.
 * State turns server state strings into ordered integer codes, and isOpen, isCompleted, isFailed
 * and isAssigned compare those codes numerically. The time checks read the clock or midnight on
 * each call, so their answers can change between calls.
 */
package com.cynetor.vncore.data.stadium;

import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order as last loaded from JSON; apart from the two state setters, its fields change only
 * when load runs.
 */
public class Order {
	protected String m_OrderUuid;
	protected Date m_DateCreated;
    protected Date m_DateUpdated;
	protected float m_TotalPrice;
	protected int m_TotalInYards;
	protected String m_StandUuid;
	protected String m_StandName;
	protected String m_StandMenuUuid;
    /**
     * Raw service_type string; m_VendorType is derived from this same value in load, so the two
     * agree right after loading.
     */
    protected String serviceTypeName;
    protected String serviceTypeDisplayName;
	protected int m_VendorType;

	protected int m_ProductType;
	/**
	 * Holds one of the State constants, with State.Unknown for a missing or unrecognised server
	 * string.
	 */
	protected int m_OrderState;
    protected Date m_OrderVisibleUntil;
    protected Date m_ReportProblemVisibleAt;
    protected boolean m_OrderCancellable;
    protected boolean m_Modifyable;
    protected boolean submittable;
    protected boolean usesQrCode;
    /**
     * Derived in load from whether the key uses_qr_code is present, not only from its value;
     * getVisibleOrders filters on it.
     */
    protected int usageType;

	protected String m_Email;
	protected String m_LastFour;
    protected String m_SurveyUrl;
    protected String qrCodeData;
    
    protected Date m_PaymentAuthorizedAt;
    protected Date m_PaymentSettledAt;
    protected Date m_PaymentVoidedAt;
    protected Date m_PaymentRefundedAt;

	protected Seat m_Seat;
	/**
	 * Null when the JSON has no line_items array, so every reader here checks for null before
	 * iterating.
	 */
	protected Item.List m_Items;
	protected ArrayList<String> serviceTypeSwitches;
	protected SubmissionResult m_SubmissionResult;
	protected String m_RunnerNumber;
    protected String m_RunnerPhotoUrl;
    protected String friendName;
    protected String friendPhone;

	protected Stand m_Stand;

	/**
	 * Null in gives null out, so callers can pass optJSONObject results directly without checking
	 * them first.
	 */
	public static Order fromJSON(JSONObject obj) {
		return (obj != null ? new Order(obj) : null);
	}

	protected Order() {
		super();
	}
	protected Order(JSONObject data) {
		super();
		load(data);
	}
	
	protected void load(JSONObject data) {
		m_OrderUuid = Utils.JSON.optString(data, "uuid", null);
		m_DateCreated = Utils.JSON.optIsoDate(data, "created_at", null);
        m_DateUpdated = Utils.JSON.optIsoDate(data, "updated_at", null);
		m_TotalPrice = Utils.JSON.optFloat(data, "total", 0.0f);
		m_TotalInYards = Utils.JSON.optInt(data, "total_in_yards", 0);
		m_StandUuid = Utils.JSON.optString(data, "stand_uuid", null);
		m_StandName = Utils.JSON.optString(data, "stand_name", null);
		m_StandMenuUuid = Utils.JSON.optString(data, "stand_menu_uuid", null);
        serviceTypeName = Utils.JSON.optString(data, "service_type", null);
		// The vendor type is parsed from the same string stored just above, so changing the key
		// here changes both fields.
		m_VendorType = Stand.Type.fromString(serviceTypeName);
        serviceTypeDisplayName = Utils.JSON.optString(data, "service_type_display_name", null);

		m_ProductType = Product.Type.fromString(Utils.JSON.optString(data, "product_type", null));
		// Unrecognised or missing state strings become State.Unknown, which isOpen treats as not
		// open.
		m_OrderState = State.fromString(Utils.JSON.optString(data, "state", null));
        m_OrderVisibleUntil = Utils.JSON.optIsoDate(data, "order_visible_until", null);
        m_ReportProblemVisibleAt = Utils.JSON.optIsoDate(data, "report_problem_visible_at", null);
        m_OrderCancellable = Utils.JSON.optBoolean(data, "cancellable", false);
        m_Modifyable = Utils.JSON.optBoolean(data, "can_modify", false);
        submittable = Utils.JSON.optBoolean(data, "user_can_submit", false);
        qrCodeData = Utils.JSON.optString(data, "qr_code_data", null);
        usesQrCode = Utils.JSON.optBoolean(data, "uses_qr_code", false);
        // usage type: 1 = QR code, 2 = other, 0 = not specified by the server
        if (data.has("uses_qr_code")) {
            usesQrCode = Utils.JSON.optBoolean(data, "uses_qr_code", false);
            usageType = usesQrCode ? 1 : 2;
        } else {
            usageType = 0;
        }

		m_Email = Utils.JSON.optString(data, "email", null);
		m_LastFour = Utils.JSON.optString(data, "last_four", null);
        m_SurveyUrl = Utils.JSON.optString(data, "survey_url", null);
        
        m_PaymentAuthorizedAt = Utils.JSON.optIsoDate(data, "payment_authorized_at", null);
        m_PaymentSettledAt = Utils.JSON.optIsoDate(data, "payment_settled_at", null);
        m_PaymentVoidedAt = Utils.JSON.optIsoDate(data, "payment_voided_at", null);
        m_PaymentRefundedAt = Utils.JSON.optIsoDate(data, "payment_refunded_at", null);

		// optJSONObject returns null when the key is missing or not an object, and the nested
		// fromJSON then returns null too.
		m_Seat = Seat.fromJSON(data.optJSONObject("seat"));
		m_Items = Item.List.fromJSON(data.optJSONArray("line_items"));
        // The fallback here is a new empty list rather than null.
        serviceTypeSwitches = Utils.JSON.optStringList(data, "service_type_switches", new ArrayList<>());
		m_SubmissionResult = SubmissionResult.fromJSON(data.optJSONObject("order_submission_result"));
		m_RunnerNumber = Utils.JSON.optString(data, "runner_number", null);
        // Unlike the other strings, the fallback passed here is a fixed file name rather than
        // null.
        m_RunnerPhotoUrl = Utils.JSON.optString(data, "runner_photo_url", "event_sample_high.png");
        friendName = Utils.JSON.optString(data, "friend_name", null);
        friendPhone = Utils.JSON.optString(data, "friend_phone", null);

		// The nested stand object is parsed separately from stand_uuid and stand_name, so the two
		// sources are not checked against each other.
		m_Stand = Stand.fromJSON(data.optJSONObject("stand"));
	}

	public String getOrderUuid() { return m_OrderUuid; }
	public Date getDateCreated() { return m_DateCreated; }
    public Date getDateUpdated() { return m_DateUpdated; }
	public float getTotalPrice() { return m_TotalPrice; }
	public int getTotalInYards() { return m_TotalInYards; }
	public String getStandUuid() { return m_StandUuid; }
	public String getStandName() { return m_StandName; }
	public String getStandMenuUuid() { return m_StandMenuUuid; }
    public String getServiceTypeName() { return serviceTypeName; }
    public String getServiceTypeDisplayName() { return serviceTypeDisplayName; }
	public int getVendorType() { return m_VendorType; }
    public int getUsageType() { return usageType; }

	public int getProductType() { return m_ProductType; }
	public int getOrderState() { return m_OrderState; }
	public String getRunnerPhotoUrl() { return m_RunnerPhotoUrl; }
    public String getRunnerNumber() { return m_RunnerNumber; }
    public String getFriendName() { return friendName; }
    public String getFriendPhone() { return friendPhone; }
	public Date getOrderVisibleUntil() { return m_OrderVisibleUntil; }
    public Date getReportProblemVisibleAt() { return m_ReportProblemVisibleAt; }
    public boolean getIsOrderCancellable() { return m_OrderCancellable; }
    public boolean isModifyable() { return m_Modifyable; }
    public boolean isSubmittable() { return submittable; }
    public boolean isUsesQrCode() { return usesQrCode; }

	public String getEmail() { return m_Email; }
	public String getLastFour() { return m_LastFour; }
    public String getSurveyUrl() { return m_SurveyUrl; }
    public String getQrCodeData() { return qrCodeData; }
    
    public Date getPaymentAuthorizedAt() { return m_PaymentAuthorizedAt; }
    public Date getPaymentSettledAt() { return m_PaymentSettledAt; }
    public Date getPaymentVoidedAt() { return m_PaymentVoidedAt; }
    public Date getPaymentRefundedAt() { return m_PaymentRefundedAt; }

	public Seat getSeat() { return m_Seat; }
	public Item.List getItems() { return m_Items; }
    public ArrayList<String> getServiceTypeSwitches() {return serviceTypeSwitches;}
	public SubmissionResult getSubmissionResult() { return m_SubmissionResult; }
	public Stand getStand() { return m_Stand; }

	/**
	 * Open means a known state below Completed, i.e. Incomplete (0) through Assigned (6); every
	 * state from 7 up counts as closed.
	 */
	public boolean isOpen() { return (m_OrderState != State.Unknown && !isCompleted()); }
	public boolean isInComplete() { return (m_OrderState == State.Incomplete); }
	/**
	 * Every failure, cancel and problem state is numbered above Completed, so all of them also
	 * count as completed here.
	 */
	public boolean isCompleted() { return (m_OrderState >= State.Completed); }
	/**
	 * Strictly above Completed, so states 8 through 12 count as failed, OrderCancelled and
	 * ProblemReported included.
	 */
	public boolean isFailed() { return (m_OrderState > State.Completed); }
    /**
     * The range covers -1 up to 4, i.e. Unknown through Processing; Bumped (5) and Assigned (6)
     * fall outside it.
     */
    public boolean isAssigned() { return (State.Unknown <= m_OrderState && m_OrderState < State.Bumped); }
    /**
     * True only for a plain Completed or a DeliveryFailed order.
     */
    public boolean isReportAProblem() { return (m_OrderState == State.Completed || m_OrderState == State.DeliveryFailed); }
    /**
     * True only when a visible-until date was loaded and the current time is strictly past it;
     * with no date the order never expires.
     */
    public boolean isExpired() {
        boolean result = false;

        if(m_OrderVisibleUntil != null) {
            long now = System.currentTimeMillis();
            long vis = m_OrderVisibleUntil.getTime();
            if (m_OrderVisibleUntil != null && now > vis) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Needs a report-problem date that has been reached (equal counts) and a state that is not
     * already ProblemReported; with no date it always returns false.
     */
    public boolean canReportProblem() {

        boolean result = false;

        if(m_ReportProblemVisibleAt != null && m_OrderState != State.ProblemReported) {
            long now = System.currentTimeMillis();
            long vis = m_ReportProblemVisibleAt.getTime();
            if (m_ReportProblemVisibleAt != null && vis <= now) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Changes only this in-memory copy; afterwards canReportProblem returns false, and since 12 is
     * above Completed, isOpen turns false.
     */
    public void setOrderProblemReported() {
        m_OrderState = State.ProblemReported;
    }

    /**
     * Sets state 11, so isOpen becomes false while isCompleted and isFailed become true.
     */
    public void setOrderCancelled() {
        m_OrderState = State.OrderCancelled;
    }

	/**
	 * Uses the helper's midnight as the start of today; list methods fetch midnight once and call
	 * the overload so the whole loop uses one cut-off.
	 */
	public boolean isToday() {
		return isToday(Utils.DateTime.midnightDate());
	}
	public boolean isToday(Date dToday) {
		// Returns true when the helper's comparison of the cut-off against the creation date is
		// zero or negative.
		int nCompare = Utils.DateTime.compare(dToday, m_DateCreated);
        return (nCompare <= 0);
	}

	/**
	 * Adds item quantities, skipping delivery-fee, tax, service-charge and discount lines; e.g. 2
	 * burgers, 1 soda and a tax line give 3.
	 */
	public int getTotalQuantity() {
		int nQuantity = 0;
		if(m_Items != null) {
			for(Item i : m_Items) {
				if (!(i.isServiceFee() || i.isTax() || i.isDiscount())) {
					nQuantity += i.getQuantity();
				}
			}
		}
		return nQuantity;
	}

	/**
	 * The host string is joined directly to "order/", so it must end with its own separator; e.g.
	 * host H and stand uuid abc give Horder/abc.webp.
	 */
	public String getOrderImageUrl(){
        Environments.Environment env = Environments.getInstance().getEnvironment();
		return (m_StandUuid != null) ? String.format("%sorder/%s.webp", env.getImageServerHost(), m_StandUuid) : null;
	}

	/**
	 * Returns the price of the first tax or service_charge line only, and 0 when there are no
	 * items or no such line; a second such line is ignored.
	 */
	public float getTax(){
	    Item.List items = getItems();
	    if(items != null){
	        for(Item i :items){
	            if(i.isTax()){
	                return i.getPrice();
                }
            }
        }
        return 0f;
    }

	/**
	 * An ArrayList of orders; each filter method returns a new list and leaves this one unchanged.
	 */
	public static class List extends ArrayList<Order> {
		private static final long serialVersionUID = 1L;

		/**
		 * Null when the array is null; an empty array gives an empty list.
		 */
		public static Order.List fromJSON(JSONArray arr) {
			return (arr != null ? new List(arr) : null);
		}
		
		protected List() {
			super();
		}
		protected List(JSONArray arr) {
			super();
			load(arr);
		}

		/**
		 * Clears first so the list holds only this array's orders; entries that are not JSON
		 * objects are skipped.
		 */
		protected void load(JSONArray arr) {
			clear();
			int nLength = (arr != null ? arr.length() : 0);
			int i;
			for(i=0; i < nLength; i++) {
				Order o = Order.fromJSON(arr.optJSONObject(i));
				if(o != null) {
					add(o);
				}
			}
		}
		
		/**
		 * Counts orders in states 0 through 6, the same test isOpen uses.
		 */
		public int getActiveCount() {
			int nActive = 0;
			for(Order o : this) {
				if(o.isOpen()) {
					nActive++;
				}
			}
			return nActive;
		}
		
		/**
		 * Midnight is fetched once, before the loop, so every order is compared against the same
		 * cut-off.
		 */
		public int getTodayCount() {
			Date dToday = Utils.DateTime.midnightDate();
			int nCount = 0;
			for(Order o : this) {
				if(o.isToday(dToday)) {
					nCount++;
				}
			}
			return nCount;
		}
		
		public int getCompletedCount() {
			int nCount = 0;
			for(Order o : this) {
				if(o.isCompleted()) {
					nCount++;
				}
			}
			return nCount;
		}

		/**
		 * Looks for an order that is in the isAssigned range, has no order number yet (either no
		 * submission result or a null number), and falls on or after today's midnight; it stops at
		 * the first match.
		 */
		public boolean hasPendingAssignedOrders() {
			Date today = Utils.DateTime.midnightDate();
			boolean result = false;
			for(Order order : this) {
				if(order.isAssigned() && (order.getSubmissionResult() == null || order.getSubmissionResult().getOrderNumber() == null)){
					if(order.isToday(today)){
						result = true;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * True as soon as one order is both open and created on or after today's midnight.
		 */
		public boolean hasOpenedOrders() {
			Date today = Utils.DateTime.midnightDate();
			boolean result = false;
			for(Order order : this) {
				if(order.isOpen()){
					if(order.isToday(today)){
						result = true;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * 0 for nVendorType means any vendor, and -1 for nOpen or nToday turns that filter off;
		 * otherwise 1 requires true and 0 requires false. E.g. getList(0, 1, 1) gives the open
		 * orders from today.
		 */
		public Order.List getList(int nVendorType, int nOpen, int nToday){
			Date today = Utils.DateTime.midnightDate();
			Order.List list = new Order.List();
			for(Order order : this) {
				if(nVendorType != 0) {
					if(order.getVendorType() != nVendorType) {
						continue;
					}
				}
				if(nOpen != -1) {
					if(nOpen != (order.isOpen() ? 1 : 0)) {
						continue;
					}
				}
				if(nToday != -1) {
					if(nToday != (order.isToday(today) ? 1 : 0)) {
						continue;
					}
				}
				list.add(order);
			}

			return list;
		}

		/**
		 * Keeps delivery-type orders that are not expired; the friend-delivery and pickup variants
		 * below differ only in the vendor type they match.
		 */
		public Order.List getDeliveryCardOrders() {
			Order.List list = new Order.List();
			for(Order order : this) {
				if(order.getVendorType() == Stand.Type.Delivery) {
				    boolean isExpired = order.isExpired();
				    if(!isExpired) {
                        list.add(order);
                    }
				}
			}

			return list;
		}

		public Order.List getFriendDeliveryCardOrders() {
			Order.List list = new Order.List();
			for(Order order : this) {
				if(order.getVendorType() == Stand.Type.FriendDelivery) {
				    boolean isExpired = order.isExpired();
				    if(!isExpired) {
                        list.add(order);
                    }
				}
			}

			return list;
		}

		public Order.List getPickupCardOrders() {
			Order.List list = new Order.List();
			for(Order order : this) {
				if(order.getVendorType() == Stand.Type.Pickup) {
				    boolean isExpired = order.isExpired();
				    if(!isExpired) {
                        list.add(order);
                    }
				}
			}

			return list;
		}

		/**
		 * An order whose usage type is 0 (unspecified) passes every filter; e.g. type 1 keeps
		 * unspecified and QR orders but drops usage type 2.
		 */
		public Order.List getVisibleOrders(int type) {
			Order.List list = new Order.List();
			for(Order order : this) {
				int usageType = order.getUsageType();
                boolean isExpired = order.isExpired();
				if(!isExpired && (usageType == 0 || usageType == type)) {
					list.add(order);
				}
			}

			return list;
		}

		/**
		 * Expiry is checked against the clock at call time, so the same list can yield fewer
		 * orders later.
		 */
		public Order.List getCardOrders() {
			Order.List list = new Order.List();
			for(Order order : this) {
				boolean isExpired = order.isExpired();
				if(!isExpired) {
					list.add(order);
				}
			}

			return list;
		}

		/**
		 * Gives the same count as getCardOrders().size() taken at the same moment, without
		 * building a list.
		 */
		public int getCardOrdersCount() {
			int count = 0;
			for(Order order : this) {
				boolean isExpired = order.isExpired();
				if(!isExpired) {
					count++;
				}
			}

			return count;
		}

		/**
		 * Linear search for the first order with a matching uuid; a null uuid or no match gives
		 * null.
		 */
		public Order getOrder(String orderUuid) {
			Order result = null;

			if(orderUuid != null) {
				for(Order order : this) {
					if(order.getOrderUuid() != null && order.getOrderUuid().equals(orderUuid)) {
						result = order;
						break;
					}
				}
			}

			return result;
		}

		/**
		 * Replaces rather than duplicates: every existing entry with the same uuid is removed,
		 * then the new order goes at the end. Orders that are null or have no uuid are ignored.
		 */
		protected void addOrder(Order order) {
			if(order != null && order.getOrderUuid() != null) {
				// Walks backwards so a removal doesn't shift the entries still to be visited.
				for (int i = this.size() - 1; i >= 0; i--) {
					Order ord = this.get(i);
					if(ord != null && ord.getOrderUuid() != null) {
						if(ord.getOrderUuid().equals(order.getOrderUuid())) {
							this.remove(i);
						}
					}
				}

				this.add(order);
			}
		}
	}
	
	/**
	 * The order_submission_result object; Order keeps null when the key is missing, and
	 * hasPendingAssignedOrders checks its order number.
	 */
	public static class SubmissionResult {
		protected boolean m_Success;
		protected String m_OrderNumber;
		protected String m_ConfirmNumber;

		public static SubmissionResult fromJSON(JSONObject obj) {
			return obj != null ? new SubmissionResult(obj) : null;
		}

		protected SubmissionResult() {
			super();
		}
		protected SubmissionResult(JSONObject data) {
			super();
			load(data);
		}

		protected void load(JSONObject data) {
			m_Success = Utils.JSON.optBoolean(data, "success", false);
			m_OrderNumber = Utils.JSON.optString(data, "order_number", null);
			m_ConfirmNumber = Utils.JSON.optString(data, "confirmation_number", null);
		}
		
		public boolean getSuccess() { return m_Success; }
		public String getOrderNumber() { return m_OrderNumber; }
		public String getConfirmNumber() { return m_ConfirmNumber; }
		/**
		 * Returns the part of the confirmation number before its first digit: "AB123" gives "AB",
		 * "123" gives null, "AB" gives "AB", and null gives null.
		 */
		public String getClientName() {
			int nLength = (m_ConfirmNumber != null ? m_ConfirmNumber.length() : 0);
			int i = 0;
			while(i < nLength) {
				if(Character.isDigit(m_ConfirmNumber.charAt(i))) {
					break;
				}
				i++;
			}
			return (i > 0 ? m_ConfirmNumber.substring(0, i) : null);
		}
	}
	
	/**
	 * One line item; fees, tax and discounts are also items and are told apart by their
	 * special-type string.
	 */
	public static class Item {
		protected String m_ItemUuid;
		protected String m_MenuItemUuid;
		protected String m_SpecialType;
		protected String m_Name;
		protected int m_Quantity;
		protected float m_Price;
        /**
         * One modifier group per entry of the modifiers array, in input order; null unless at
         * least one group holds a modifier.
         */
        protected ArrayList<ModifierItem.List> m_Modifiers;

		public static Item fromJSON(JSONObject obj) {
			return (obj != null ? new Item(obj) : null);
		}

		protected Item() {
			super();
		}
		protected Item(JSONObject data) {
			super();
			load(data);
		}
		
		protected void load(JSONObject data) {
			m_ItemUuid = Utils.JSON.optString(data, "item_uuid", null);
			m_MenuItemUuid = Utils.JSON.optString(data, "menu_item_uuid", null);
			m_SpecialType = Utils.JSON.optString(data, "item_special_type", null);
			m_Name = Utils.JSON.optString(data, "name", null);
			m_Price = Utils.JSON.optFloat(data, "price", 0f);
			m_Quantity = Utils.JSON.optInt(data, "quantity", 0);

			// Only get(i) here throws JSONException; if it does, the stack trace is printed and
			// m_Modifiers keeps its earlier value, null for a new item.
			try {
                ArrayList<ModifierItem.List> modList = new ArrayList<>();
                int mcount = 0;
                JSONArray modLines = data.optJSONArray("modifiers");
                if (modLines != null) {
                    for(int i=0; i < modLines.length(); i++) {
                        Object o = modLines.get(i);
                        ModifierItem.List modifierGroup = null;

                        // An entry that is not an array still adds an empty group, so group
                        // positions match the input indexes.
                        if(o instanceof JSONArray) {
                            modifierGroup = new ModifierItem.List((JSONArray) o);
                        }

                        if(modifierGroup == null) {
                            modifierGroup = new ModifierItem.List();
                        }

                        modList.add(modifierGroup);
                        mcount += modifierGroup.size();
                    }
                }

                // Groups that are all empty are dropped: [[], []] gives null, while [[{..}], "x"]
                // keeps two groups of sizes 1 and 0.
                m_Modifiers = (mcount > 0 ? modList : null);
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
		}
		
		public String getItemUuid() { return m_ItemUuid; }
		public String getMenuItemUuid() { return m_MenuItemUuid; }
		public String getSpecialType() { return m_SpecialType; }
		public String getName() { return m_Name; }
		public int getQuantity() { return m_Quantity; }
		public float getPrice() { return m_Price; }
		public ArrayList<ModifierItem.List> getModifiers() { return m_Modifiers; }
		
		/**
		 * True for any non-null special type, including strings that none of the three checks
		 * below match.
		 */
		public boolean isSpecialType() {
			return (m_SpecialType != null);
		}
		/**
		 * Only a case-insensitive "delivery_fee" counts, so other fee strings are neither excluded
		 * nor summed.
		 */
		public boolean isServiceFee() {
			return (m_SpecialType != null && m_SpecialType.compareToIgnoreCase("delivery_fee") == 0);
		}
		/**
		 * "tax" and "service_charge" both count as tax, for getTax and for the quantity exclusion.
		 */
		public boolean isTax() {
			return (m_SpecialType != null && (m_SpecialType.compareToIgnoreCase("tax") == 0 || m_SpecialType.compareToIgnoreCase("service_charge") == 0));
		}
		public boolean isDiscount() {
			return (m_SpecialType != null && (m_SpecialType.compareToIgnoreCase("discount") == 0));
		}

		public static class List extends ArrayList<Item> {
			private static final long serialVersionUID = 1L;
	
			public static Item.List fromJSON(JSONArray arr) {
				return (arr != null ? new Item.List(arr) : null);
			}
			
			protected List() {
				super();
			}
			protected List(JSONArray arr) {
				super();
				load(arr);
			}

			/**
			 * Clears, then skips entries that are not JSON objects, so the list may be shorter
			 * than the array.
			 */
			protected void load(JSONArray arr) {
				clear();
				int nLength = (arr != null ? arr.length() : 0);
				int i;
				for(i=0; i < nLength; i++) {
					Item item = Item.fromJSON(arr.optJSONObject(i));
					if(item != null) {
						add(item);
					}
				}
			}
		}
	}
	
	/**
	 * The numeric order is relied on: isOpen, isCompleted, isFailed and isAssigned compare codes
	 * with < and >=, so a new constant must go in the right place in that order.
	 */
	public static class State {
		public static final int Unknown = -1;
		public static final int Incomplete = 0;
		public static final int Queued = 1;
		public static final int Submitting = 2;
		public static final int Submitted = 3;
		public static final int Processing = 4;
		public static final int Bumped = 5;
		public static final int Assigned = 6;
		public static final int Completed = 7;
		public static final int DeliveryFailed = 8;
		public static final int SubmissionFailed = 9;
		public static final int PaymentFailed = 10;
		public static final int OrderCancelled = 11;
		public static final int ProblemReported = 12;

		/**
		 * Case-insensitive and many-to-one: e.g. delivered_without_alcohol gives Completed and
		 * void_failed gives OrderCancelled; anything else, and null, gives Unknown.
		 */
		public static int fromString(String s) {
			if(s != null) {
				if(s.compareToIgnoreCase("incomplete") == 0) { return State.Incomplete; }
				else if(s.compareToIgnoreCase("queued") == 0) { return State.Queued; }
				else if(s.compareToIgnoreCase("submitting") == 0) { return State.Submitting; }
				else if(s.compareToIgnoreCase("submitted") == 0) { return State.Submitted; }
				else if(s.compareToIgnoreCase("processing") == 0) { return State.Processing; }
				else if(s.compareToIgnoreCase("bumped") == 0) { return State.Bumped; }
				else if(s.compareToIgnoreCase("assigned") == 0) { return State.Assigned; }
				else if(s.compareToIgnoreCase("completed") == 0) { return State.Completed; }
                else if(s.compareToIgnoreCase("delivered_without_alcohol") == 0) { return State.Completed; }
				else if(s.compareToIgnoreCase("closed_without_alcohol") == 0) { return State.Completed; }
				else if(s.compareToIgnoreCase("delivery_failed") == 0) { return State.DeliveryFailed; }
				else if(s.compareToIgnoreCase("submission_failed") == 0) { return State.SubmissionFailed; }
				else if(s.compareToIgnoreCase("authorization_failed") == 0) { return State.PaymentFailed; }
				else if(s.compareToIgnoreCase("settlement_failed") == 0) { return State.PaymentFailed; }
				else if(s.compareToIgnoreCase("void_failed") == 0) { return State.OrderCancelled; }
				else if(s.compareToIgnoreCase("cancelled") == 0) { return State.OrderCancelled; }
				else if(s.compareToIgnoreCase("closed_by_admin") == 0) { return State.OrderCancelled; }
                else if(s.compareToIgnoreCase("problem_reported") == 0) { return State.ProblemReported; }
			}
			return State.Unknown;
		}
		
		/**
		 * Not an exact inverse of fromString: PaymentFailed always gives "authorization_failed",
		 * so "settlement_failed" comes back as "authorization_failed"; Unknown and other codes
		 * give "".
		 */
		public static String toString(int n) {
			String s = "";
			switch(n) {
				case State.Incomplete: { s = "incomplete"; break; }
				case State.Queued: { s = "queued"; break; }
				case State.Submitting: { s = "submitting"; break; }
				case State.Submitted: { s = "submitted"; break; }
				case State.Processing: { s = "processing"; break; }
				case State.Bumped: { s = "bumped"; break; }
				case State.Assigned: { s = "assigned"; break; }
				case State.Completed: { s = "completed"; break; }
				case State.DeliveryFailed: { s = "delivery_failed"; break; }
				case State.SubmissionFailed: { s = "submission_failed"; break; }
				case State.PaymentFailed: { s = "authorization_failed"; break; }
				case State.OrderCancelled: { s = "cancelled"; break; }
				case State.ProblemReported: { s = "problem_reported"; break; }
			}
			return s;
		}
		
		/**
		 * Returns null when the vendor type matches no branch or the state has no case, e.g.
		 * DeliveryFailed or ProblemReported for a pickup order.
		 */
		public static String toDisplayString(int nState, int vType, int nProductType) {

            String strState = null;
            // vendor types 2 and 3 are delivered, 1 and 4 are picked up
            if(vType == Stand.Type.Delivery || vType == Stand.Type.FriendDelivery) {
                switch (nState) {
                    case State.Incomplete:
                    case State.Queued:
                    case State.Submitting: {
                        strState = "Processing";
                        break;
                    }
                    case State.Submitted:
                    case State.Processing: {
                        strState = "Submitted";
                        break;
                    }
                    case State.Bumped: {
                        strState = "En Route";
                        break;
                    }
                    case State.Assigned: {
                        strState = "Out for Delivery";
                        break;
                    }

                    case State.Completed: {

                        strState = "Complete";
                        break;
                    }
                    case State.DeliveryFailed: {
                        strState = "Delivery Failed";
                        break;
                    }
                    case State.SubmissionFailed: {
                        strState = "Submission Failed";
                        break;
                    }
                    case State.PaymentFailed: {
                        strState = "Payment Failed";
                        break;
                    }
                    case State.OrderCancelled: {
                        strState = "Order Canceled";
                        break;
                    }
                    case State.ProblemReported:{
                        strState = "Problem Reported";
                        break;
                    }
                }
            }
			else if(vType == Stand.Type.Pickup || vType == Stand.Type.OrderAHead) {
			    // Merchandise pickup labels are shifted: Assigned shows "En Route" and Completed
			    // shows "Ready for Pickup", while other pickups show those as "Ready for Pickup"
			    // and "Complete".
			    if(nProductType == Product.Type.Merchandise){
                    switch (nState) {
                        case State.Incomplete:
                        case State.Queued:
                        case State.Submitting: {
                            strState = "Processing";
                            break;
                        }
                        case State.Submitted:
                        case State.Processing: {
                            strState = "Submitted";
                            break;
                        }
                        case State.Bumped: {
                            strState = "Being prepared";
                            break;
                        }
                        case State.Assigned: {
                            strState = "En Route";
                            break;
                        }

                        case State.Completed: {
                            strState = "Ready for Pickup";
                            break;
                        }
                        case State.SubmissionFailed: {
                            strState = "Submission Failed";
                            break;
                        }
                        case State.PaymentFailed: {
                            strState = "Payment Failed";
                            break;
                        }
                        case State.OrderCancelled: {
                            strState = "Order Canceled";
                            break;
                        }
                    }
                }
                else{
                    switch (nState) {
                        case State.Incomplete:
                        case State.Queued:
                        case State.Submitting: {
                            strState = "Processing";
                            break;
                        }
                        case State.Submitted:
                        case State.Processing: {
                            strState = "Submitted";
                            break;
                        }
                        case State.Bumped: {
                            strState = "En Route";
                            break;
                        }
                        case State.Assigned: {
                            strState = "Ready for Pickup";
                            break;
                        }

                        case State.Completed: {

                            strState = "Complete";
                            break;
                        }
                        case State.SubmissionFailed: {
                            strState = "Submission Failed";
                            break;
                        }
                        case State.PaymentFailed: {
                            strState = "Payment Failed";
                            break;
                        }
                        case State.OrderCancelled: {
                            strState = "Order Canceled";
                            break;
                        }
                    }
                }
			}


			return strState;
		}
	}
    /**
     * A modifier parsed from one JSON object; unlike Item, its menu uuid and quantity can be
     * changed after loading.
     */
    public static class ModifierItem {
	    private String itemUUid;
	    private String menuItemUuid;
	    private String name;
	    private float price;
	    private int quantity;

        public ModifierItem() {
        }

        public ModifierItem(JSONObject data) {
            this.itemUUid = Utils.JSON.optString(data, "item_uuid", null);
            this.menuItemUuid = Utils.JSON.optString(data, "menu_item_uuid", null);
            this.name = Utils.JSON.optString(data, "name", null);
            this.price = Utils.JSON.optFloat(data, "price", 0f);
            this.quantity = Utils.JSON.optInt(data, "quantity", 0);
        }

        public String getItemUUid() { return itemUUid; }
        public String getMenuItemUuid() { return menuItemUuid; }
        public void setMenuItemUuid(String uuid) { menuItemUuid = uuid; }
        public String getName() { return name; }
        public float getPrice() { return price; }
        public int getQuantity() { return this.quantity; }
        public void setQuantity(int q) { this.quantity = q; }

        public static class List extends ArrayList<ModifierItem> {
            public List() {
                super();
            }

            /**
             * Entries that are not JSON objects are skipped, and a null array gives an empty
             * group.
             */
            protected List(JSONArray aList) {
                super();

                clear();
                int count = (aList != null ? aList.length() : 0);
                for (int i = 0; i < count; i++) {
                    JSONObject data = aList.optJSONObject(i);
                    if(data != null) {
                        ModifierItem modItem = new ModifierItem(data);
                        this.add(modItem);
                    }
                }
            }
        }
    }
}
