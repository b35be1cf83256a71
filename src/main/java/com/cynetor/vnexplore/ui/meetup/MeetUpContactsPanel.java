/*
 * Starts a meetup: it lists the phone's contacts that have a number, lets the user toggle them
 * into a selection, and then opens the maps panel to pick a place. When a POI is picked, the panel
 * pops back to itself and asks MeetupsDataActivity to create the meetup with the selection. A
 * listener on that data activity refreshes the status line and, once a meetup is held, swaps this
 * panel for MeetUpPanel. The swap only happens when the stack is settled and this panel is on top.
 * The static acceptMeetup builds the entry point for an invitation link, either accepting at once
 * or after a confirmation panel.
 */
package com.cynetor.vnexplore.ui.meetup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrorio.meridian.editor.Placemark;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vnexplore.R;
import com.cynetor.vnexplore.data.MeetupsDataActivity;
import com.cynetor.vnexplore.ui.ExploreMapsPanel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/*
    A Panel to start a meetup: the user picks contacts from the phone's contacts, then a meeting
    place on the stadium maps, and the meetup is created. While the user has a meetup (made here or
    accepted), this panel gives way to the MeetUpPanel that shows it.
 */
public class MeetUpContactsPanel extends ContentPanel
{
    private ScrollView contentScrollView;
    private LinearLayout contentLayoutView;
    private TextView statusView;

    /**
     * Membership follows MeetupContact.equals, which compares type and number only, so the same
     * number under two names counts as one selection.
     */
    private Set<MeetupsDataActivity.MeetupContact> selected = new LinkedHashSet<> ();
    /**
     * Set while the constructor reads the contacts and never reset, so the permission message
     * lasts for this panel's lifetime.
     */
    private boolean contactsDenied = false;
    /**
     * True from the moment a create is sent until updateStatus sees the data activity leave
     * Loading. While it is true, the place button only refreshes the status instead of opening the
     * maps again.
     */
    private boolean creating = false;

    // Held in a field: data activities keep their listeners only weakly.
    private MeetupsDataActivity.Listener meetupsListener = new MeetupsDataActivity.Listener ()
    {
        @Override
        public void onMeetUpChanged ()
        {
            updateStatus ();
            showMeetUp ();
        }
    };

    private ExploreMapsPanel.Listener placeListener = new ExploreMapsPanel.Listener ()
    {
        @Override
        public void didSelectPOI (Placemark placemark)
        {
            // Popping first removes the maps panel, so this panel is on top again when the meetup
            // arrives and showMeetUp can replace it.
            popContentPanelsToSelf ();
            creating = true;
            // The data activity is created if needed. A placemark without a key sends a null POI
            // id. The selection is passed as a copy.
            MeetupsDataActivity.initInstance (getContext ()).createMeetUp (
                    placemark.getKey () != null ? placemark.getKey ().getId () : null,
                    placemark.getName (), new LinkedHashSet<> (selected));
            // send has already set Loading, so with creating set the status reads "Sending your
            // invitations...". If send failed at once, the status is Failed and creating is reset
            // here.
            updateStatus ();
        }
    };

    public MeetUpContactsPanel (Context context)
    {
        super (context);

        m_HeaderBar = ContentPanel.HeaderBar.create (this, "Meet Up");

        contentScrollView = new ScrollView (getContext ());
        contentLayoutView = new LinearLayout (getContext ());
        contentLayoutView.setOrientation (LinearLayout.VERTICAL);
        contentLayoutView.setBackgroundColor (m_BackgroundColor);
        contentScrollView.addView (contentLayoutView);
        addView (contentScrollView);

        buildContent ();
    }

    @Override
    protected void doLayout (int contentWidth, int contentHeight)
    {
        int headerBarHeight = Screen.ddpY (m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout (0, 0, contentWidth, headerBarHeight);
        // The scroll view gets whatever height the header leaves, clamped at zero when the content
        // area is shorter than the header.
        int h = Math.max (contentHeight - headerBarHeight, 0);

        contentScrollView.layout (0, headerBarHeight, contentWidth, headerBarHeight + h);
        // A height spec of 0 is UNSPECIFIED, so the list measures to its full height and the
        // scroll view can scroll it.
        contentLayoutView.measure (
                View.MeasureSpec.makeMeasureSpec (contentWidth, View.MeasureSpec.EXACTLY), 0);
        contentLayoutView.layout (0, 0, contentWidth, contentLayoutView.getMeasuredHeight ());
    }

    @Override
    public void activate ()
    {
        super.activate ();

        // load is skipped by the data activity while another request is pending. The listener then
        // reports whatever that request brings back.
        MeetupsDataActivity data = MeetupsDataActivity.initInstance (getContext ());
        data.addListener (meetupsListener);
        data.load ();
        updateStatus ();
    }

    @Override
    public void deactivate ()
    {
        super.deactivate ();

        // getInstance may be null here if the data layer has already ended, so the listener is
        // removed only when an instance exists.
        if (MeetupsDataActivity.getInstance () != null)
            MeetupsDataActivity.getInstance ().removeListener (meetupsListener);
    }

    // The stack takes no push while it animates, so the meetup is shown again once it has settled.
    @Override
    public void onPanelDidPush ()
    {
        super.onPanelDidPush ();
        showMeetUp ();
    }

    @Override
    public void onPanelDidPop (ContentPanel to)
    {
        super.onPanelDidPop (to);
        showMeetUp ();
    }

    /*
        Helper methods
     */

    private void buildContent ()
    {
        // The status label comes after the contact rows and before the place button, so the hint
        // sits right above the action it explains.
        contentLayoutView.addView (new ListItem.Spacing (getContext (), 20));
        TextView t1 = Utils.Label.create (
                contentLayoutView, "Meet up with your friends at the stadium.", 20, Color.BLACK, Font.Style.Book, Gravity.LEFT, true);
        t1.setPadding (Screen.ddpX (20), 0, Screen.ddpX (20), 0);
        TextView t2 = Utils.Label.create (
                contentLayoutView, "Pick who to meet, then choose where on the stadium map.",
                18, 0xFF7F7F7F, Font.Style.Book, Gravity.LEFT, true);
        t2.setPadding (Screen.ddpX (20), 0, Screen.ddpX (20), 0);

        contentLayoutView.addView (new ListItem.Spacing (getContext (), 20));
        TextView t3 = Utils.Label.create (contentLayoutView, "CONTACTS", 18, 0xFF7F7F7F, Font.Style.Book, Gravity.LEFT, false);
        t3.setPadding (Screen.ddpX (20), 0, Screen.ddpX (20), 0);
        for (MeetupsDataActivity.MeetupContact contact : readContacts ())
        {
            contentLayoutView.addView (new ContactView (getContext (), contact));
            contentLayoutView.addView (new ListItem.Spacing (getContext (), 1));
        }

        contentLayoutView.addView (new ListItem.Spacing (getContext (), 20));
        statusView = Utils.Label.create (contentLayoutView, "", 18, 0xFFAA0000, Font.Style.Book, Gravity.LEFT, true);
        statusView.setPadding (Screen.ddpX (20), 0, Screen.ddpX (20), Screen.ddpY (10));

        contentLayoutView.addView (new ListItem.DirectionListItemView (getContext (), new OnClickListener ()
        {
            @Override
            public void onClick (View view)
            {
                // With nothing selected, or a create still pending, the tap only refreshes the
                // status text, which then says why the maps did not open.
                if (!selected.isEmpty () && !creating)
                    pushContentPanel (new ExploreMapsPanel (getContext (), placeListener));
                else
                    updateStatus ();
            }
        }, 20, 0xFF7F7F7F, 12, Color.BLACK, "Choose Meeting Place", R.drawable.explore_meetup_directions_icon));
        contentLayoutView.addView (new ListItem.Spacing (getContext (), 20));
    }

    /**
     * The phone's contacts with a number, by name, one entry per number. Without the permission to
     * read them the list is empty and the status says so.
     */
    private Set<MeetupsDataActivity.MeetupContact> readContacts ()
    {
        Set<MeetupsDataActivity.MeetupContact> contacts = new LinkedHashSet<> ();
        Cursor cursor = null;
        try
        {
            // The contacts are read once, at construction, one row per phone number, sorted by
            // display name.
            cursor = getContext ().getContentResolver ().query (
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // Rows without a number are skipped, and a missing name falls back to the number.
            // Because LinkedHashSet.add keeps the existing entry, a number listed under two names
            // keeps the alphabetically first one.
            while (cursor != null && cursor.moveToNext ())
                if (cursor.getString (1) != null)
                    contacts.add (new MeetupsDataActivity.MeetupContact (
                            cursor.getString (0) != null ? cursor.getString (0) : cursor.getString (1),
                            MeetupsDataActivity.MeetupContact.Phone, cursor.getString (1)));
        }
        catch (SecurityException e)
        {
            CyneTorLog.d (this, "contacts: " + e);
            // The query fails before any row is read, so the returned set is empty and
            // updateStatus shows the permission message.
            contactsDenied = true;
        }
        finally
        {
            // The cursor is closed on every path, including after a SecurityException.
            if (cursor != null)
                cursor.close ();
        }
        return contacts;
    }

    private void updateStatus ()
    {
        MeetupsDataActivity data = MeetupsDataActivity.getInstance ();
        int status = data != null ? data.getStatus () : DataActivity.Status.Unknown;
        // Any status other than Loading ends the create, whether it succeeded or failed, which
        // lets the place button open the maps again.
        if (status != DataActivity.Status.Loading)
            creating = false;

        String text;
        // Messages are checked in priority order: request state first, then permission, then the
        // selection. For example, with 3 contacts selected and nothing loading, the text is "3
        // contacts selected.".
        if (status == DataActivity.Status.Loading)
            text = creating ? "Sending your invitations..." : "Looking for your meetup...";
        else if (status == DataActivity.Status.Failed)
            text = "The meetup service could not be reached. Please try again.";
        else if (contactsDenied)
            text = "Allow the app to read your contacts to invite them.";
        else if (selected.isEmpty ())
            text = "Select at least one contact.";
        else
            text = selected.size () == 1 ? "1 contact selected." : selected.size () + " contacts selected.";
        statusView.setText (text);
        doLayout ();
    }

    /** Puts the meetup's panel in place of this one, when there is a meetup and the stack can push. */
    private void showMeetUp ()
    {
        ContentPanelStack stack = getContentPanelStack ();
        MeetupsDataActivity data = MeetupsDataActivity.getInstance ();
        // A meetup triggers the swap only while this panel is on top, so an open maps panel or
        // accept panel is not replaced from underneath.
        if (stack != null && !stack.animating () && stack.getTopPanel () == this
                && data != null && data.getMeetUp () != null)
            stack.pushAfter (MeetUpPanel.createInitialMeetUpPanel (getContext (), null), stack.getParentPanel (this));
    }

    /*
        Static factory method for the "meetup_accept" action: its params (or the launch URI's
        query) name the meetup by "meetup_uuid". The user confirms on the config's "meetup_accept"
        panel, when there is one; the meetup shows once the server has taken the acceptance.
     */

    public static ContentPanel acceptMeetup (final Context context, Object param)
    {
        String uuid = null;
        // A JSON action parameter and a launch Uri name the meetup under the same key. Any other
        // parameter, or a missing key, gives the plain contacts panel.
        if (param instanceof JSONObject)
            uuid = ((JSONObject) param).optString ("meetup_uuid", null);
        else if (param instanceof Uri)
            uuid = ((Uri) param).getQueryParameter ("meetup_uuid");
        if (uuid == null)
            return new MeetUpContactsPanel (context);

        final String meetUpUuid = uuid;
        Configs.Config config = Configs.getInstance () != null ? Configs.getInstance ().getConfig () : null;
        if (config == null || config.getContentPanel ("meetup_accept") == null)
        {
            // Without a confirmation panel the invitation is accepted at once. The returned
            // contacts panel then swaps itself for MeetUpPanel when the listener reports the
            // meetup.
            MeetupsDataActivity.initInstance (context).acceptMeetUp (meetUpUuid);
            return new MeetUpContactsPanel (context);
        }

        return MeetupAcceptPanel.createInstance (context, null, new MeetupAcceptPanel.Listener ()
        {
            @Override
            public void onResult (MeetupAcceptPanel acceptPanel, boolean isOk)
            {
                // On decline nothing is done here, so no acceptance is sent.
                if (isOk)
                {
                    MeetupsDataActivity.initInstance (context).acceptMeetUp (meetUpUuid);
                    ContentPanelStack stack = acceptPanel.getContentPanelStack ();
                    // The contacts panel takes the accept panel's place. Its listener then brings
                    // up the meetup once the server answers.
                    stack.pushAfter (new MeetUpContactsPanel (context), stack.getParentPanel (acceptPanel));
                }
            }
        });
    }

    private class ContactView extends BaseView
    {
        private TextView titleView;
        private TextView infoView;
        private ImageView checkView;
        /**
         * Row height is this fraction of the width. For example, a width of 1080 gives (int)(1080
         * × 0.17) = 183 pixels, whatever heightMeasureSpec asks for.
         */
        private double heightRatio = 0.17;
        private int gutterX = 20;

        public ContactView (Context context, final MeetupsDataActivity.MeetupContact contact)
        {
            super (context);

            titleView = Utils.Label.create (this, contact.name, 18, 0xFF595959, Font.Style.Book, Gravity.LEFT, false);
            infoView = Utils.Label.create (this, contact.contact, 15, 0xFF595959, Font.Style.Book, Gravity.LEFT, false);
            checkView = Utils.Icon.create (this, R.drawable.checkbox_off_32);
            setBackgroundColor (Color.WHITE);

            setOnClickListener (new OnClickListener ()
            {
                @Override
                public void onClick (View view)
                {
                    // remove returns false only when the contact was absent, so one tap toggles
                    // it. Equality by type and number makes this work with the freshly built
                    // contact objects.
                    if (!selected.remove (contact))
                        selected.add (contact);
                    // The icon follows the set after the toggle, so the row stays in step with
                    // what the place listener will send.
                    checkView.setImageResource (selected.contains (contact) ? R.drawable.checkbox_on_30 : R.drawable.checkbox_off_32);
                    updateStatus ();
                }
            });
        }

        @Override
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize (widthMeasureSpec);
            setMeasuredDimension (width, (int) (width * heightRatio));
        }

        @Override
        protected void doLayout (int contentWidth, int contentHeight)
        {
            int gutter = Screen.ddpX (gutterX);

            checkView.measure (0, 0);
            int cW = checkView.getMeasuredWidth ();
            int cH = checkView.getMeasuredHeight ();
            // The checkbox is pinned to the right edge, one gutter in, and centered vertically at
            // its own measured size.
            checkView.layout (contentWidth - gutter - cW, (contentHeight - cH) / 2, contentWidth - gutter, (contentHeight + cH) / 2);

            // The text gets the width left after three gutters and the checkbox, clamped at zero.
            // AT_MOST lets a short name stay narrow.
            int w = Math.max (contentWidth - 3 * gutter - cW, 0);
            titleView.measure (View.MeasureSpec.makeMeasureSpec (w, View.MeasureSpec.AT_MOST), 0);
            infoView.measure (View.MeasureSpec.makeMeasureSpec (w, View.MeasureSpec.AT_MOST), 0);
            int tH = titleView.getMeasuredHeight ();
            int iH = infoView.getMeasuredHeight ();
            // The title, a 2dp gap and the number are centered together as one block, then laid
            // out top to bottom.
            int y = (contentHeight - tH - iH - Screen.ddpY (2)) / 2;
            titleView.layout (gutter, y, gutter + titleView.getMeasuredWidth (), y + tH);
            y += Screen.ddpY (2) + tH;
            infoView.layout (gutter, y, gutter + infoView.getMeasuredWidth (), y + iH);
        }
    }
}
