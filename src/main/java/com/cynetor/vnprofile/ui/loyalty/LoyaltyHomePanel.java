/*
 * Shows the loyalty account held by the Loyalty singleton in a scrolling column under a header
 * bar: an optional tout, then a data area that buildContent clears and refills. activate registers
 * the listener, builds at once from what Loyalty already holds, then asks it to refresh; each
 * listener callback rebuilds, and deactivate unregisters. The data area is in one of three states:
 * signed out (status text and sign-in button), signed in with no data yet (loading or error text,
 * chosen by m_DataError), or the rank, yard totals and recent points rows. doLayout places the
 * header and sizes the scrolling content by hand.
 */
package com.cynetor.vnprofile.ui.loyalty;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.data.Loyalty;

/**
 * The loyalty home: rank, total and redeemable yards of the linked loyalty account, and its recent
 * points activity. Without a link it offers the sign-in popup (LoyaltyLinkSF49Panel). The content
 * is rebuilt whenever Loyalty reports a change while the panel is active.
 */
public class LoyaltyHomePanel extends ContentPanel {

	/**
	 * Gutters in design units: the Screen.ddp helpers scale them for padding, and OuterGutterY
	 * also sizes the Spacing items at the top and between sections.
	 */
	protected static final int OuterGutterX = 20;
	protected static final int OuterGutterY = 20;
	protected static final int InnerGutterY = 10;

	protected ScrollView m_ContentScrollView					= null;
	protected LinearLayout m_ContentLayoutView					= null;
	protected LinearLayout m_DataLayoutView						= null;

	protected TextView m_LabelStatus							= null;
	protected ButtonControl m_ButtonLink						= null;
	/**
	 * Set by onLoyaltyDataError and cleared by onLoyaltyDataChanged; it only changes the text
	 * shown while signed in with no data.
	 */
	protected boolean m_DataError								= false;

	/**
	 * Every callback rebuilds the whole data area. A login change leaves m_DataError as it was, so
	 * an earlier error text can still show after signing in until data arrives.
	 */
	protected Loyalty.Listener m_LoyaltyListener = new Loyalty.Listener() {
		@Override
		public void onLoyaltyDataChanged() { m_DataError = false; buildContent(); }
		@Override
		public void onLoyaltyLoginStatusChanged() { buildContent(); }
		@Override
		public void onLoyaltyDataError() { m_DataError = true; buildContent(); }
		@Override
		public void onPointsDataChanged() { buildContent(); }
	};

	public static LoyaltyHomePanel createLoyaltyHomePanel(Context context) {
		return new LoyaltyHomePanel(context);
	}

	public LoyaltyHomePanel(Context context) {
		super(context);

		create();
	}

	/**
	 * Builds the fixed view tree once; m_DataLayoutView stays empty until activate calls
	 * buildContent.
	 */
	protected void create() {
		m_HeaderBar = HeaderBar.create(this, "Loyalty");

		m_ContentScrollView = new ScrollView(getContext());
		m_ContentLayoutView = new LinearLayout(getContext());
		m_ContentLayoutView.setLayoutParams(
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
		m_ContentScrollView.addView(m_ContentLayoutView);
		addView(m_ContentScrollView);

		// The config may not be loaded yet on a deep link; the tout is then left out.
		if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null) {
			Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("loyalty_tout");
			m_ContentLayoutView.addView(new ListItem.LinkTopListItemView(getContext(), "Your", "Loyalty Club Account", imageSpec));
		}

		// Rebuilt by buildContent; the tout above stays.
		m_DataLayoutView = new LinearLayout(getContext());
		m_DataLayoutView.setOrientation(LinearLayout.VERTICAL);
		m_DataLayoutView.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
		m_ContentLayoutView.addView(m_DataLayoutView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The status label and sign-in button are made once and re-added on each rebuild rather
		// than recreated.
		m_LabelStatus = Utils.Label.create(getContext(), "", 22, -15132391, Font.Style.Book, Gravity.CENTER, true);
		m_ButtonLink = new ButtonControl(getContext(), "Sign In", m_LinkClickListener);
	}

	@Override
	public void activate() {
		super.activate();

		// The listener is registered before refresh, so a change that refresh reports is delivered
		// to this panel.
		Loyalty.getInstance().addListener(m_LoyaltyListener);
		// Shows what is held at once; the refresh answers through the listener.
		buildContent();
		Loyalty.getInstance().refresh();
	}

	@Override
	public void deactivate() {
		super.deactivate();

		// Without this, Loyalty would keep rebuilding a panel that is no longer shown.
		Loyalty.getInstance().removeListener(m_LoyaltyListener);
	}

	protected void buildContent() {
		// Clearing first also detaches the reused status label and button from their old parent,
		// so adding them again below does not fail.
		m_DataLayoutView.removeAllViews();
		m_DataLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));

		Loyalty loyalty = Loyalty.getInstance();
		User.LoyaltyData data = loyalty.getLoyaltyData();

		// The sign-in prompt takes precedence: a signed-out user sees it even if data is still
		// held.
		if (!loyalty.isLoggedIn()) {
			m_LabelStatus.setText("Sign in with your Loyalty Club account to see your rank, yards and points.");
			m_DataLayoutView.addView(m_LabelStatus);
			m_DataLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));
			m_DataLayoutView.addView(m_ButtonLink);
		}
		else if (data == null) {
			// The error text shows only when onLoyaltyDataError came after the last data change.
			m_LabelStatus.setText(m_DataError ? "Your loyalty account could not be loaded" : "Loading...");
			m_DataLayoutView.addView(m_LabelStatus);
		}
		else {
			if (data.getEmail() != null)
				Utils.Label.create(m_DataLayoutView, data.getEmail(), 22, -8947849, Font.Style.Book, Gravity.CENTER);
			// Two-column rows: the title on the left at weight 1, the value right-aligned at
			// weight 1 in the given color.
			addRow(24, -5636096, "Rank", "# " + data.getRank());
			addRow(24, -5636096, "Total Yards", String.format("%d", data.getTotalYards()));
			addRow(24, -5636096, "Redeemable Yards", String.format("%d", data.getRedeemableYards()));

			m_DataLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));
			Utils.Label.create(m_DataLayoutView, "Recent Activity", 24, -5636096, Font.Style.Bold);
			m_DataLayoutView.addView(new ListItem.Splitter(getContext(), -5919569, 1));

			Loyalty.PointsItem.List points = loyalty.getPoints();
			if (points == null || points.isEmpty()) {
				Utils.Label.create(m_DataLayoutView, "No recent activity", 22, -8947849, Font.Style.Book);
			}
			else {
				for (Loyalty.PointsItem item : points) {
					String date = item.getAwardDate();
					// Award dates come as "yyyy-MM-ddTHH:mm:ss"; only the day is shown.
					if (date != null && date.length() > 10)
						date = date.substring(0, 10);
					// Three columns: the trimmed date, the activity name and the points with a
					// leading plus sign; a splitter follows each row. A date of 10 characters or
					// fewer, or null, is passed through as it is.
					addRow(18, -15132391, date, item.getPointActivityName(), "+" + item.getPointsAwarded());
					m_DataLayoutView.addView(new ListItem.Splitter(getContext(), -5919569, 1));
				}
			}
		}
		m_DataLayoutView.addView(new ListItem.Spacing(getContext(), 25));

		// Asks for a new layout so doLayout measures the column again with the new rows.
		requestLayout();
	}

	/**
	 * One row of labels: two columns (title, value) or three (date, activity, points, the middle one
	 * twice as wide and wrapping). The last column is right-aligned in valueColor.
	 */
	protected void addRow(int fontSize, int valueColor, String... columns) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(0, Screen.ddpY(InnerGutterY), 0, Screen.ddpY(InnerGutterY));
		// Weight trace for three columns: i=0 gets 1, i=1 gets 2, i=2 (last) gets 1, so the middle
		// column takes half the row; with two columns both get 1.
		for (int i = 0; i < columns.length; i++) {
			boolean last = i == columns.length - 1;
			int weight = (i > 0 && !last) ? 2 : 1;
			row.addView(Utils.Label.create(getContext(), columns[i], fontSize, last ? valueColor : -15132391, Font.Style.Book,
					(last ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL, weight == 2),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
		}
		m_DataLayoutView.addView(row);
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		// The header gets its scaled height at the top; the scroll view fills the rest, clamped to
		// 0 when the panel is shorter than the header. The column inside is measured at the exact
		// width with unbounded height and laid out at that height, so the scroll view can scroll
		// it.
		int x = 0, y = 0, w = contentWidth, h = contentHeight;

		int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(x, y, x + w, y + headerHeight);

		y += headerHeight;
		h = Math.max(h - headerHeight, 0);

		m_ContentScrollView.layout(x, y, x + w, y + h);

		m_ContentLayoutView.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
		m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
	}

	/**
	 * A successful link closes the popup (no listener); Loyalty.login then notifies the panel.
	 */
	protected View.OnClickListener m_LinkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup handles sign-in itself; this panel learns of a successful link through the
			// Loyalty listener.
			showPopupPanel(new LoyaltyLinkSF49Panel(getContext()));
		}
	};
}
