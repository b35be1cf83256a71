/*
 * Shows one order as a ticket and lets the user report a problem with it, modify it or cancel it.
 * The panel keeps the order and its uuid. activate registers a Stadium listener so that each
 * change to the orders calls update, which looks the order up again by uuid and rebuilds the whole
 * content layout; deactivate removes that listener. reportProblem sends delivery orders to a
 * pre-panel and other orders to a popup form, and two listeners close that flow back to this
 * ticket. cancelOrder posts one cancel request at a time, and didCancel either marks the order and
 * rebuilds or shows an error.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.R;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * One order's ticket: stand, state, order number, QR code, items and total, with report a
 * problem, modify and cancel as the order allows. The order is re-read from Stadium whenever its
 * orders change, so the state follows the polling.
 */
public class FoodOrderTicketPanel extends ContentPanel {
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 20;
    /**
     * Side of the QR bitmap in design units, converted with Screen.ddpX.
     */
    protected static final int m_QRCodeSize = 280;

    /**
     * May be null while Stadium is still loading; update then shows a loading or not-found message
     * instead of the ticket.
     */
    protected Order m_Order;
    /**
     * The lookup key update uses to fetch a fresh copy of the order, kept apart from m_Order so it
     * survives a null order.
     */
    protected String m_OrderUuid;
    // Set by the card callers: the problem flow opens as soon as the panel is shown.
    protected boolean m_ReportProblem;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected ProgressBar m_ProgressBar;
    protected TextView m_LabelStatus;
    /**
     * Non-null while a cancel is in flight. cancelOrder returns early while it is set, so repeated
     * taps send only one request.
     */
    protected Http.JsonRequest m_CancelRequest;

    protected Stadium.Listener m_StadiumListener = new Stadium.Listener() {
        @Override
        public void onOrdersChanged() {
            update();
        }
    };

    protected View.OnClickListener m_ReportProblemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reportProblem();
        }
    };

    protected View.OnClickListener m_ModifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // MenuPanel is given the order to edit and no listener.
            pushContentPanel(new MenuPanel(getContext(), null, m_Order));
        }
    };

    protected View.OnClickListener m_CancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // cancelOrder runs only from the listener handed to the alert, so nothing is sent
            // unless the user confirms.
            Utils.Alert.showAlert(getContext(), getResources().getString(R.string.app_name), "Are you sure that you want to cancel this order?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cancelOrder();
                        }
                    }, null);
        }
    };

    /**
     * Builds the view tree shared by both public constructors. The content stays empty until
     * update runs from activate.
     */
    private FoodOrderTicketPanel(Context context) {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "My Order");

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        // Hidden until a cancel request starts; doLayout centres it over the whole panel.
        m_ProgressBar = Utils.Progress.create(this, GONE);
    }

    public FoodOrderTicketPanel(Context context, Order order, boolean reportProblem) {
        this(context);

        m_Order = order;
        // A null order leaves the uuid null as well.
        m_OrderUuid = (order != null ? order.getOrderUuid() : null);
        m_ReportProblem = reportProblem;
    }

    /**
     * The "stadium_order" action: param is a JSONObject with "order_uuid". An order Stadium has
     * not loaded yet shows once the orders arrive.
     */
    public FoodOrderTicketPanel(Context context, Object param) {
        this(context);

        JSONObject params = (param instanceof JSONObject) ? (JSONObject)param : null;
        // A missing param or key leaves the uuid null. m_Order may be null here, and update then
        // shows Loading or not found.
        m_OrderUuid = (params != null ? Utils.JSON.optString(params, "order_uuid", null) : null);
        m_Order = Stadium.getInstance().getOrder(m_OrderUuid);
    }

    @Override
    public void activate() {
        super.activate();

        // The listener is registered before update runs, so changes that came while the panel was
        // inactive are picked up, and later ones trigger a rebuild.
        Stadium.getInstance().addListener(m_StadiumListener);
        update();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        Stadium.getInstance().removeListener(m_StadiumListener);
    }

    @Override
    public void onPanelDidPush() {
        super.onPanelDidPush();

        // Pushing is refused while the stack animates, so the problem flow starts after the push.
        if (m_ReportProblem && m_Order != null) {
            // Cleared before posting, so a repeated push notification cannot start the problem
            // flow twice.
            m_ReportProblem = false;
            post(new Runnable() {
                @Override
                public void run() {
                    reportProblem();
                }
            });
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        int hdrH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + hdrH);
        y += hdrH;
        h = Math.max(h - hdrH, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

        m_ProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The bar is laid out at twice its measured size and centred on the full content height,
        // not on the area below the header. A 48x48 bar becomes 96x96 at ((w-96)/2,
        // (contentHeight-96)/2).
        int pW = m_ProgressBar.getMeasuredWidth() * 2, pH = m_ProgressBar.getMeasuredHeight() * 2;
        m_ProgressBar.layout((w - pW) / 2, (contentHeight - pH) / 2, (w + pW) / 2, (contentHeight + pH) / 2);
    }

    /**
     * Takes the latest copy of the order from Stadium (the one held is kept when Stadium has none)
     * and rebuilds the content.
     */
    protected void update() {
        // If Stadium has no copy, m_Order keeps the copy already held.
        Order order = Stadium.getInstance().getOrder(m_OrderUuid);
        if (order != null) {
            m_Order = order;
        }

        m_ContentLayoutView.removeAllViews();
        // The old label was just removed with the other views. Nulling it lets didCancel skip the
        // error message when no ticket is shown.
        m_LabelStatus = null;
        Context context = getContext();

        if (m_Order == null) {
            // Uses Stadium's orders status to tell "still loading" apart from "really missing".
            String text = (Stadium.getInstance().getOrdersStatus() == DataActivity.Status.Loading ? "Loading Order..." : "Sorry, this order could not be found.");
            Utils.Label.create(m_ContentLayoutView, text, 22, 0xff595959, Font.Style.Book, Gravity.CENTER_HORIZONTAL, true);
            // The content was replaced, so the panel is laid out again before returning.
            doLayout();
            return;
        }

        // Stand, items count and state, as in the orders list
        FoodOrdersPanel.OrderListItemView orderView = FoodOrdersPanel.OrderListItemView.create(context);
        // Zero gutter because the content layout already pads the sides. The next indicator is
        // hidden because this row is not tapped.
        orderView.m_OuterGutterX = 0;
        orderView.setData(m_Order);
        orderView.m_NextIndView.setVisibility(GONE);
        m_ContentLayoutView.addView(orderView);
        m_ContentLayoutView.addView(new ListItem.Spacing(context, 15));

        Order.SubmissionResult submission = m_Order.getSubmissionResult();
        String orderNumber = (submission != null ? submission.getOrderNumber() : null);
        CategoryView numberView = new CategoryView(context);
        numberView.m_OuterGutterX = 0;
        // Shows "---" until the order has a submission result carrying a number.
        numberView.update("ORDER #" + (orderNumber != null ? orderNumber : "---"));
        m_ContentLayoutView.addView(numberView);
        m_ContentLayoutView.addView(new ListItem.Spacing(context, 15));

        // The QR code carries the order's QR data, or its number where the order is scanned by it.
        String qrText = m_Order.getQrCodeData();
        if (qrText == null && m_Order.isUsesQrCode()) {
            qrText = orderNumber;
        }
        // Completed orders get no QR code. The icon and its spacing are added only when a bitmap
        // comes back.
        Bitmap qrBitmap = (m_Order.isCompleted() ? null : Utils.Image.createQRBitmap(qrText, Screen.ddpX(m_QRCodeSize)));
        if (qrBitmap != null) {
            Utils.Icon.create(m_ContentLayoutView, qrBitmap, ImageView.ScaleType.CENTER);
            m_ContentLayoutView.addView(new ListItem.Spacing(context, 10));
        }

        String state = Order.State.toDisplayString(m_Order.getOrderState(), m_Order.getVendorType(), m_Order.getProductType());
        Utils.Label.create(m_ContentLayoutView, "Status: " + (state != null ? state : "Unknown"), 24, 0xff191919, Font.Style.Bold, Gravity.CENTER_HORIZONTAL, true);
        m_ContentLayoutView.addView(new ListItem.Spacing(context, 15));

        // Items, then (after a splitter) fees, tax and discounts, then the total
        for (int pass = 0; pass < 2 && m_Order.getItems() != null; pass++) {
            if (pass == 1) {
                m_ContentLayoutView.addView(new ListItem.Splitter(context, 0xffe2e4e5, 1));
            }
            for (Order.Item item : m_Order.getItems()) {
                if (item.isSpecialType() == (pass == 1)) {
                    m_ContentLayoutView.addView(new FoodOrderProblemPrePanel.ProductListItemView(context, item));
                }
            }
        }
        FoodOrderProblemPrePanel.TotalListItemView totalView = new FoodOrderProblemPrePanel.TotalListItemView(context, m_Order);
        // Delivery and friend-delivery orders keep the label TotalListItemView sets; every other
        // order gets "Total".
        if (m_Order.getVendorType() != Stand.Type.Delivery && m_Order.getVendorType() != Stand.Type.FriendDelivery) {
            totalView.m_TotalView.setText("Total");
        }
        m_ContentLayoutView.addView(totalView);
        m_ContentLayoutView.addView(new ListItem.Spacing(context, 15));

        // Grey, empty status line above the buttons. didCancel turns it red for a failure.
        m_LabelStatus = Utils.Label.create(m_ContentLayoutView, "", 18, 0xffbfbfbf, Font.Style.Regular, true);

        // Report a Problem depends only on canReportProblem; Modify and Cancel also need the order
        // not to be completed.
        boolean open = !m_Order.isCompleted();
        if (m_Order.canReportProblem()) {
            addButton("Report a Problem", m_ReportProblemClickListener);
        }
        if (m_Order.isModifyable() && open) {
            addButton("Modify Order", m_ModifyClickListener);
        }
        if (m_Order.getIsOrderCancellable() && open) {
            addButton("Cancel Order", m_CancelClickListener);
        }

        doLayout();
    }

    private void addButton(String title, View.OnClickListener listener) {
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
        m_ContentLayoutView.addView(new ButtonControl(getContext(), title, listener));
    }

    /**
     * Delivered orders (service types 2 and 3) go through the delivery questions first; other
     * orders go straight to the missing or damaged items form, a popup (its modifiers popup
     * replaces it and gives it back).
     */
    protected void reportProblem() {
        int serviceType = m_Order.getVendorType();
        if (serviceType == Stand.Type.Delivery || serviceType == Stand.Type.FriendDelivery) {
            pushContentPanel(new FoodOrderProblemPrePanel(getContext(), m_Order, m_PreProblemListener));
        } else {
            showPopupPanel(new FoodOrderProblemPanel(getContext(), m_Order, m_ProblemListener));
        }
    }

    protected FoodOrderProblemPanel.Listener m_ProblemListener = new FoodOrderProblemPanel.Listener() {
        @Override
        protected void onCancel(FoodOrderProblemPanel panel) {
            panel.closePanel();
        }

        @Override
        protected void onComplete(FoodOrderProblemPanel panel, String orderUuid) {
            // Sent: a replacement order may have been made, so the orders are reloaded, and the
            // whole problem flow closes back to this ticket (the stack first, at once, as the
            // popup's fade would hold it).
            Stadium.getInstance().refreshOrders();
            // popTo takes this panel as the stack entry to return to, so any pre-panel or seat
            // panel above it is removed too.
            getContentPanelStack().popTo(FoodOrderTicketPanel.this, false);
            closePopupPanel();
        }
    };

    protected FoodOrderProblemPrePanel.Listener m_PreProblemListener = new FoodOrderProblemPrePanel.Listener() {
        @Override
        protected void onComplete(final FoodOrderProblemPrePanel panel) {
            // Modify opens the problem form as a popup from the pre-panel, so its onComplete pops
            // the stack back to this ticket. Any result not listed here just pops the pre-panel.
            switch (panel.getResult()) {
                case FoodOrderProblemPrePanel.Result.Modify:
                    panel.showPopupPanel(new FoodOrderProblemPanel(getContext(), m_Order, m_ProblemListener));
                    break;
                case FoodOrderProblemPrePanel.Result.Resend:
                    // The pre-panel closes itself when the rush request is answered.
                    panel.rushOrder();
                    break;
                case FoodOrderProblemPrePanel.Result.Seat: {
                    // Wrong location: the user sets the right seat, which the rush then carries.
                    SeatPanel.SeatPanelData seatPanelData = new SeatPanel.SeatPanelData("Delivery Problem",
                            "<b>Please select <font color='#AA0000'>your seat</font> location</b>", "Now select your seat location",
                            "Section or suite", "Send Order to this Location", true, false, "food_delivery");
                    panel.pushContentPanel(new SeatPanel(getContext(), seatPanelData, new SeatPanel.Listener() {
                        @Override
                        protected void onSave(SeatPanel seatPanel) {
                            // The seat panel is popped before the rush, so the pre-panel is on top
                            // again when the rush answer closes it.
                            seatPanel.popContentPanel();
                            panel.rushOrder();
                        }
                    }));
                    break;
                }
                default:
                    panel.popContentPanel();
                    break;
            }
        }
    };

    protected void cancelOrder() {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String stadiumHost = (env != null ? env.getStadiumHost() : null);
        OAuth userAuth = User.getInstance().getUserAuthProvider();
        // With no host or no user auth the tap does nothing and shows no message.
        if (m_CancelRequest != null || stadiumHost == null || userAuth == null) {
            return;
        }

        m_ProgressBar.setVisibility(VISIBLE);
        // The host is joined with no separator, so it is expected to end with its own slash.
        String url = stadiumHost + "v2/orders/" + m_Order.getOrderUuid() + "/cancel.json";
        m_CancelRequest = new Http.JsonRequest(url, Request.Method.POST, userAuth, new Response.Listener<Http.ObjectQueryResponse>() {
            @Override
            public void onResponse(Http.ObjectQueryResponse response) {
                didCancel(response);
            }
        });
        Requests.getInstance().getQueue().add(m_CancelRequest);
    }

    protected void didCancel(Http.ObjectQueryResponse response) {
        // Cleared first, whatever the outcome, so another cancel can be started afterwards.
        m_CancelRequest = null;
        m_ProgressBar.setVisibility(GONE);

        // Only HTTP 200 counts as success. The local copy is marked cancelled at once, so the
        // rebuilt ticket reflects it before the reloaded orders arrive.
        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
            m_Order.setOrderCancelled();
            Stadium.getInstance().refreshOrders();
            update();
        } else if (m_LabelStatus != null) {
            m_LabelStatus.setText("Sorry, unable to cancel the order. Please check your connection.");
            m_LabelStatus.setTextColor(0xffff0000);
        }
    }

    /**
     * Posts a problem report (rush.json) and answers with the status and the order the server
     * returns. Failures come back as a response with a null order, never as an error.
     */
    public static class OrderRequest extends CartPanel.OrderRequest {
        /**
         * Wraps the caller's listener so that it receives this class's OrderResponse instead of
         * CartPanel's. No error listener is passed.
         */
        public OrderRequest(String url, String body, OAuth authProvider, final Response.Listener<OrderResponse> listener) {
            super(Request.Method.POST, url, body, authProvider, new Response.Listener<CartPanel.OrderResponse>() {
                @Override
                public void onResponse(CartPanel.OrderResponse response) {
                    listener.onResponse(new OrderResponse(response));
                }
            }, null);
        }
    }

    public static class OrderResponse extends CartPanel.OrderResponse {
        OrderResponse(CartPanel.OrderResponse response) {
            // Copies the code, the response string and the order from the wrapped response.
            super(response.getResponseCode(), response.getResponseString(), response.getOrder());
        }
    }
}
