/*
 * Builds an account-choice screen for placing a ticket or parking pass (Transfer), finishing a
 * purchase, or a stadium scan. It offers three choices: use the signed-in account, create an
 * account, or sign in. The constructor stores the ticket and panel types, then create() builds the
 * header and a scrolling column of labels and buttons. Which controls appear depends on the panel
 * type and on whether Tickets reports a signed-in email, and the constructor fills the title and
 * top-item text afterwards. Every button and link shares one click listener that stores the view's
 * Result tag in m_Result and hands the panel to the Listener, so callers read getResult() in the
 * callback.
 */
package com.cynetor.vntickets.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

/**
 * A ContentPanel that only reports the user's choice through m_Result and a Listener; it does not
 * carry out the choice itself.
 */
public class TicketsAcceptTransferPanel extends ContentPanel {
	/**
	 * When null, clicks close the popup, and back falls through to the base panel's handling.
	 */
	protected Listener m_Listener = null;
	protected Http.JsonRequest m_AuthRequest = null;
	/**
	 * One of the Tickets.Ticket.Type values; only Game and Park produce a title and a ticket name,
	 * and any other value leaves the title null and the name empty.
	 */
	protected int m_TicketType = Tickets.Ticket.Type.Unknown;
	/**
	 * Read inside create(), so it must be assigned before create() runs; the one-argument
	 * constructor keeps the Transfer default.
	 */
	protected int m_PanelType =  PanelType.Transfer;
	/**
	 * Stays Cancel until a click stores a tag; a back press does not change it.
	 */
	protected int m_Result = Result.Cancel;

	protected ScrollView m_ContentScrollView;
	protected LinearLayout m_ContentLayoutView;
	protected ListItem.LinkTopListItemView m_LinkTopListItemView;

	/**
	 * Gutters are unscaled: the horizontal padding goes through Screen.ddpX, while the Spacing
	 * rows receive the raw values.
	 */
	protected static final int OuterGutterX = 20;
	protected static final int OuterGutterY = 20;

	protected static final int InnerGutterY = 10;

	public TicketsAcceptTransferPanel(final Context context) {
		super(context);
		create();
	}

	/**
	 * The panel type is assigned before create() so the built controls match it; the title and
	 * top-item texts are set afterwards because create() builds the header and top item with empty
	 * strings.
	 */
	public TicketsAcceptTransferPanel(final Context context, int type, int panel_type, Listener listener) {
		super(context);

		setListener(listener);
		m_TicketType = type;
		m_PanelType = panel_type;

		create();

		// For example, Purchase with Park gives "Parking Pass Purchase", and Transfer or Purchase
		// with any other ticket type leaves the title null.
		String title = null;
		switch (m_PanelType)
		{
			case PanelType.Transfer:
				switch (m_TicketType) {
					case Tickets.Ticket.Type.Game:
						title = "Ticket Transfer";
						break;
					case Tickets.Ticket.Type.Park:
						title = "Parking Transfer";
						break;
				}
				break;
			case PanelType.Purchase:
				switch (m_TicketType) {
					case Tickets.Ticket.Type.Game:
						title = "Ticket Purchase";
						break;
					case Tickets.Ticket.Type.Park:
						title = "Parking Pass Purchase";
						break;
				}
				break;
			case PanelType.Scan:
				title = "Stadium Account";
				break;
		}

		m_HeaderBar.getTitleView().setText(title);

		String link_item_descr = null;

		// Only Transfer gets a second detail line here; other types set it to null, and Scan then
		// overwrites both lines below.
		if (m_PanelType == PanelType.Transfer) {
			final String signed_in_email = Tickets.getInstance().getTMUserEmail();
			if (signed_in_email != null) {
				link_item_descr = "Place a " + getTicketName() + " in your account";
			} else {
				link_item_descr = "Place a " + getTicketName() + " into an account";
			}
		}
		m_LinkTopListItemView.setDetail2Text(link_item_descr);


		if (m_PanelType == PanelType.Scan) {

			String detail1 = "Bayside\u00ae Arena Ticket Account";
			String detail2 = "Access your Gulls season tickets by signing into you account. Or create an account to add tickets for other events at the stadium";

			m_LinkTopListItemView.setDetail1Text(detail1);
			m_LinkTopListItemView.setDetail2Text(detail2);
		}
	}

	/**
	 * Returns "ticket" for Game, "parking pass" for Park, and an empty string for any other type.
	 */
	private String getTicketName() {
		String ticket_name = "";
		switch (m_TicketType) {
			case Tickets.Ticket.Type.Game:
				ticket_name = "ticket";
				break;
			case Tickets.Ticket.Type.Park:
				ticket_name = "parking pass";
				break;
		}

		return ticket_name;
	}

	/**
	 * Top item used only by Scan panels; it restyles the two labels the base constructor created,
	 * to 24 bold and 20 book.
	 */
	private class ScanTopListItemView extends ListItem.LinkTopListItemView {
		protected ScanTopListItemView(final Context context, final CharSequence detail1,
								   final CharSequence detail2, final Configs.ConfigImageSpec imageSpec) {
			super(context, detail1, detail2, imageSpec);

			Utils.Label.setTextSize(m_LabelDescr1, 24);
			Utils.Label.setFontWeight(m_LabelDescr1, Font.Style.Bold);

			Utils.Label.setTextSize(m_LabelDescr2, 20);
			Utils.Label.setFontWeight(m_LabelDescr2, Font.Style.Book);
		}
	}

	/**
	 * Runs from the constructors, so it sees m_PanelType and the signed-in email as they are at
	 * construction; m_ClickListener is already set because field initializers run before the
	 * constructor body.
	 */
	protected void create() {
		m_HeaderBar = ContentPanel.HeaderBar.create(this, "");
		((ContentPanel.WidgetHeaderBar) m_HeaderBar).backBtnListener = m_ClickListener;

		m_ContentScrollView = new ScrollView(getContext());
		m_ContentLayoutView = new LinearLayout(getContext());
		m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

		m_ContentScrollView.addView(m_ContentLayoutView);
		addView(m_ContentScrollView);

		final Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().
				getImageSpec("venue_tout");

		// The Scan item is added to the layout by hand, while the other types use the factory and
		// pass it the parent layout.
		if (m_PanelType == PanelType.Scan) {
			m_LinkTopListItemView = new ScanTopListItemView(getContext(), "", "", imageSpec);
			m_ContentLayoutView.addView(m_LinkTopListItemView);
		} else {
			m_LinkTopListItemView = ListItem.LinkTopListItemView.create(m_ContentLayoutView, "", "", imageSpec);
		}

		LinearLayout content_holder_view;
		content_holder_view = new LinearLayout(getContext());
		content_holder_view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		content_holder_view.setOrientation(LinearLayout.VERTICAL);
		content_holder_view.setBackgroundColor(m_BackgroundColor);
		// Padding is horizontal only; vertical gaps come from the Spacing rows.
		content_holder_view.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);

		m_ContentLayoutView.addView(content_holder_view);

		ListItem.Spacing.create(content_holder_view, OuterGutterY);

		// A null email means no signed-in account, and every section below branches on it.
		final String signed_in_email = Tickets.getInstance().getTMUserEmail();

		// With a signed-in account, every panel type shows a Place button tagged Existing, with
		// wording per type.
		if(signed_in_email != null) {
			if (m_PanelType == PanelType.Transfer) {
				final String place_main_body_str = "Place the " + getTicketName() + " into account: " + signed_in_email;
				Utils.Label.create(content_holder_view, place_main_body_str,
						20, -15132391,
						Font.Style.Book, Gravity.CENTER, true);
			} else if (m_PanelType == PanelType.Purchase) {
				final String place_main_body_str = "Use this account for this purchase: " + signed_in_email;
				Utils.Label.create(content_holder_view, place_main_body_str,
						20, -15132391,
						Font.Style.Book, Gravity.CENTER, true);
			} else {
				final String place_main_body_str = "Use this account for the scan: " + signed_in_email;
				Utils.Label.create(content_holder_view, place_main_body_str,
						20, -15132391,
						Font.Style.Book, Gravity.CENTER, true);
			}

			ListItem.Spacing.create(content_holder_view, InnerGutterY);

			ButtonControl.create(content_holder_view, "Place",
					m_ClickListener).setTag(Result.Existing);

			ListItem.Spacing.create(content_holder_view, OuterGutterY);
		}

		// Create option: a Transfer panel shows a Create & Add Ticket button only when signed out,
		// and gets an underlined link further down when signed in; Purchase and Scan always show a
		// create button.
		if (m_PanelType == PanelType.Transfer) {
			if(signed_in_email == null) {
				final String create_str = "Create your own Bayside\u00ae Arena Account";
				Utils.Label.create(content_holder_view, create_str,
						20, -15132391,
						Font.Style.Book, Gravity.CENTER, true);

				ListItem.Spacing.create(content_holder_view, InnerGutterY);

				ButtonControl.create(content_holder_view, "Create & Add Ticket",
						m_ClickListener).setTag(Result.Create);
			}
		} else {
			if (m_PanelType == PanelType.Purchase) {
				final String create_str = "Create a new Gulls Ticket Account for this purchase";
				Utils.Label.create(content_holder_view, create_str,
						20, -15132391,
						Font.Style.Book, Gravity.CENTER, true);
			} else {
				final String create_str = "Create a new Gulls Ticket Account for this scan";
				Utils.Label.create(content_holder_view, create_str,
						20, -15132391,
						Font.Style.Book, Gravity.CENTER, true);
			}

			ListItem.Spacing.create(content_holder_view, InnerGutterY);

			ButtonControl.create(content_holder_view, "Create a new account",
					m_ClickListener).setTag(Result.Create);
		}

		ListItem.Spacing.create(content_holder_view, OuterGutterY);
        content_holder_view.addView(new ListItem.Splitter(getContext(), -5919569, 1));
		ListItem.Spacing.create(content_holder_view, InnerGutterY);


		// Sign-in option: Transfer uses an underlined clickable label whose text depends on
		// sign-in state, while Purchase and Scan use a plain label plus a button; both forms are
		// tagged SignIn.
		if (m_PanelType == PanelType.Transfer) {
			ListItem.Spacing.create(content_holder_view, InnerGutterY);

			final Spanned signin_str = signed_in_email != null ? Html.fromHtml(
					"<u>Sign in to a different Bayside\u00ae Arena Ticket account</u>") : Html.fromHtml(
					"<u>I already have a Bayside\u00ae Arena Ticket account</u>");
			final TextView sign_in_label = Utils.Label.create(content_holder_view, signin_str,
					20, -16678733,
					Font.Style.Book, Gravity.CENTER, true);
			sign_in_label.setTag(Result.SignIn);
			sign_in_label.setOnClickListener(m_ClickListener);

			ListItem.Spacing.create(content_holder_view, OuterGutterY);
		} else {
			if (m_PanelType == PanelType.Purchase) {
				final String create_str = "Sign in to a Gulls Ticket Account to continue this purchase";
				Utils.Label.create(content_holder_view, create_str,
						20, -15132391,
						Font.Style.Book, Gravity.CENTER, true);
			} else {
				final String create_str = "Sign in to a Gulls Ticket Account to continue this scan";
				Utils.Label.create(content_holder_view, create_str,
						20, -15132391,
						Font.Style.Book, Gravity.CENTER, true);
			}

			ListItem.Spacing.create(content_holder_view, InnerGutterY);

			ButtonControl.create(content_holder_view, "Sign into your account",
					m_ClickListener).setTag(Result.SignIn);

			ListItem.Spacing.create(content_holder_view, OuterGutterY);
		}

		// A second create entry, an underlined link tagged Create, appears for Transfer and
		// Purchase when signed in; for Purchase it sits alongside the create button built above.
		if (m_PanelType != PanelType.Scan) {
			ListItem.Spacing.create(content_holder_view, OuterGutterY);
			content_holder_view.addView(new ListItem.Splitter(getContext(), -5919569, 1));
			ListItem.Spacing.create(content_holder_view, InnerGutterY);

			if (signed_in_email != null) {
				ListItem.Spacing.create(content_holder_view, InnerGutterY);

				final Spanned create_str = Html.fromHtml("<u>Create a new Bayside\u00ae Arena Ticket account</u>");
				final TextView create_label = Utils.Label.create(content_holder_view, create_str,
						20, -16678733,
						Font.Style.Book, Gravity.CENTER, true);
				create_label.setTag(Result.Create);
				create_label.setOnClickListener(m_ClickListener);

				ListItem.Spacing.create(content_holder_view, OuterGutterY);
			}
		}
	}

	@Override
	public void activate() {
		super.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = true;

		if (m_Listener != null) {
			m_Listener.onComplete(this);
		} else {
			handled = super.onBackPressed();
		}

		return handled;
	}

	@Override
	protected void doLayout(int width, int height) {
		int x = 0;
		int y = 0;
		int w = width;
		int h = height;
		final int header_height = Screen.ddpY(m_HeaderBar.m_ContentHeight);

		m_HeaderBar.layout(x, y, x + w, y + header_height);
		y += header_height;
		h = Math.max(h - header_height, 0);

		m_ContentScrollView.layout(x, y, x + w, y + h);

		// The content is measured at an exact width but unbounded height, then laid out at its
		// full measured height, so the scroll view can scroll through anything taller than itself.
		m_ContentLayoutView.measure(
				View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.UNSPECIFIED);

		m_ContentLayoutView.layout(0, 0, w,
				m_ContentLayoutView.getMeasuredHeight());
	}

	public Listener getListener() {
		return m_Listener;
	}

	public void setListener(Listener listener) {
		m_Listener = listener;
	}

	public int getResult() {
		return m_Result;
	}

	// The clicked view's Integer tag becomes the result; anything else counts as cancel
	protected View.OnClickListener m_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final Object tag = view.getTag();
			// For example, a view tagged with Integer 2 sets Result.Create, while an untagged view
			// sets Cancel.
			m_Result = tag != null && tag instanceof Integer ? (Integer) tag : Result.Cancel;

			// Every click, including Place, Create and SignIn, goes to onCancel; with the default
			// Listener this reaches onComplete and pops the panel, so the caller tells the choices
			// apart through getResult().
			if (m_Listener != null) {
				m_Listener.onCancel(TicketsAcceptTransferPanel.this);
			} else {
				closePopupPanel();
			}
		}
	};

	/**
	 * Values for panel_type; the branches in create() and the constructor handle these three.
	 */
	public static class PanelType {
		public static final int Transfer = 0;
		public static final int Purchase = 1;
		public static final int Scan = 2;
	}

	/**
	 * Tag values placed on the clickable views; Cancel is used when the clicked view has no
	 * Integer tag.
	 */
	public static class Result {
		public static final int Cancel = -1;
		public static final int Existing = 0;
		public static final int SignIn = 1;
		public static final int Create = 2;
	}

	/**
	 * The default callbacks all lead to onComplete, which pops this panel; override them to act on
	 * getResult() before popping or instead of it.
	 */
	public static class Listener {
		/**
		 * Forwards to onComplete unless overridden.
		 */
		protected void onDone(TicketsAcceptTransferPanel panel) {
			onComplete(panel);
		}

		protected void onCancel(TicketsAcceptTransferPanel panel) {
			onComplete(panel);
		}

		protected void onComplete(TicketsAcceptTransferPanel panel) {
			panel.popContentPanel();
		}
	}
}
