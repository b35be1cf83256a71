/*
 * Shows a list of trackable users and lets the current user choose one to track or view on a map.
 * On activate the panel registers a listener with the Tracker singleton, shows the loading control
 * and asks the Tracker to load users. When users arrive, buildContent fills contentList with
 * spacer items and one row per user, then asks the Tracker for targets. When targets arrive, each
 * row's isTracking flag is set by a case-insensitive UUID match. Clicks come back to onClick
 * through the tags each row sets in update, and deactivate removes the listener so events stop
 * reaching the panel.
 */
package com.cynetor.vnexplore.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.ui.controls.LoadingControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

public class ExploreUsersPanel extends ContentPanel implements View.OnClickListener
{
    private ListViewAdapter listAdaptor;
    private ListView listView;
    private TextView statusLabel;
    private LoadingControl loadingControl;
    /**
     * Backing list for the adapter, holding spacer items and row Items in display order; it is
     * cleared and refilled on every users load, while updateTargets changes the row Items in
     * place.
     */
    private ListViewAdapter.DisplayDataList contentList = new ListViewAdapter.DisplayDataList(this);

    public ExploreUsersPanel(Context context)
    {
        super(context);

        m_HeaderBar =
                HeaderBar.create(
                    this,
                    Configs.getInstance().getConfig().getContentString("panel_title_explore_locate_user", "Locate a User"));

        listAdaptor = new ListViewAdapter(getContext(), 3);
        listView = new ListView(getContext());
        listView.setBackgroundColor(m_BackgroundColor);
        listView.setAdapter(listAdaptor);
        addView(listView);

        // Message label for an empty or null user list; it stays hidden until buildContent finds
        // no users.
        statusLabel = Utils.Label.create(this, "", 24, -15132391, Font.Style.Book, Gravity.CENTER, true);

        loadingControl = LoadingControl.create(this, "");
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0;
        int y = 0;
        int w, h;

        // ---- headerBar

        w = contentWidth;
        h = contentHeight;

        // The header height comes from Screen.ddpY applied to the header's content height, and the
        // height left over is clamped at zero so a panel shorter than its header gives the list
        // zero height rather than a negative one.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);

        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        // ---- listView

        listView.measure(
                View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));

        listView.layout(x, y, x + w, y + h);

        // ---- statusLabel

        statusLabel.measure(
                View.MeasureSpec.makeMeasureSpec(contentWidth * 4 / 5, View.MeasureSpec.AT_MOST),
                0);
        // The label is measured at no more than four fifths of the width and is centred in the
        // whole content area, header included: a content width of 1000 and a label 600 wide give
        // statusX 200.
        int statusWidth = statusLabel.getMeasuredWidth();
        int statusHeight = statusLabel.getMeasuredHeight();

        int statusX = (contentWidth - statusWidth) / 2;
        int statusY = (contentHeight - statusHeight) / 2;
        statusLabel.layout(statusX, statusY, statusX + statusWidth, statusY + statusHeight);

        // ---- loading

        loadingControl.measure(0, 0);
        // The loading control starts at the top-left corner with the full width and the height
        // left below the header.
        loadingControl.layout(0, 0, w, h);
    }

    @Override
    public void activate()
    {
        super.activate();

        // The listener is registered before loadUsers so that a load which reports straight back
        // still reaches buildContent.
        Tracker.getInstance().addListener(trackerListener);

        // The loading state comes first; buildContent hides the loading control when users arrive.
        buildLoadingContent();

        // Start data update
        Tracker.getInstance().loadUsers();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        // Once removed, later users or targets loads no longer rebuild or update this panel.
        Tracker.getInstance().removeListener(trackerListener);
    }

    /**
     * Only the loading control is visible in this state; the status label and the list are both
     * hidden until data arrives.
     */
    private void buildLoadingContent()
    {
        loadingControl.setVisibility(View.VISIBLE);

        statusLabel.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    // Tracking data update event handler
    //
    private void buildContent(Tracker.TrackableUsers trackableUsers)
    {
        // Clearing first keeps a repeated activate from appending a second copy of every row.
        contentList.clear();

        loadingControl.setVisibility(View.GONE);

        // A null or empty result shows the message; this branch does not change the list's
        // visibility.
        if (trackableUsers == null || trackableUsers.size() == 0)
        {
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText("There are not any available users at the moment");
        }
        else
        {
            statusLabel.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // A leading spacer of 7, then each user row followed by another spacer, so n users
            // give 2n + 1 items: 3 users give 7.
            contentList.add(new ListViewAdapter.SpacingListItemView.Item(7));

            // The adapter is handed contentList, and the panel is laid out again, once per user
            // added.
            for (Tracker.TrackableUser trackableUser : trackableUsers)
            {
                contentList.add(new ExploreUserView.Item(trackableUser));
                contentList.add(new ListViewAdapter.SpacingListItemView.Item(7));

                // Invoke adaptor to start view drawing
                listAdaptor.Update(contentList);

                // Update layout
                doLayout(getWidth(), getHeight());
            }

            // Start to load target users for update
            Tracker.getInstance().loadTargets();
        }
    }

    /**
     * Forwards both Tracker events to this panel; being a field initializer, it is set before the
     * constructor body runs and so before any activate.
     */
    private Tracker.Listener trackerListener = new Tracker.Listener()
    {
        @Override
        public void onTargetsLoaded(Tracker.TargetUsers targetUsers)
        {
            updateTargets(targetUsers);
        }

        @Override
        public void onUsersLoaded(Tracker.TrackableUsers trackableUsers)
        {
            buildContent(trackableUsers);
        }
    };

    // Targets data update event handler
    //
    private void updateTargets(Tracker.TargetUsers targetUsers)
    {
        // A null targets result leaves every row flag as it was and skips the adapter update.
        if (targetUsers != null)
        {
            for (ListViewAdapter.BaseDataType bdt : contentList)
            {
                if (bdt instanceof ExploreUserView.Item)
                {
                    ExploreUserView.Item item = (ExploreUserView.Item) bdt;

                    Tracker.TrackableUser trackableUser = item.trackableUser;

                    String uuid = trackableUser.getUserUuid();

                    // The flag is reset before matching, so a user who is no longer among the
                    // targets loses the checkmark; spacer items are skipped by the instanceof
                    // test.
                    item.isTracking = false;

                    // A row with a null UUID can never match and stays untracked.
                    if (uuid != null)
                    {
                        for (Tracker.TargetUser targetUser : targetUsers)
                        {
                            if (uuid.equalsIgnoreCase(targetUser.getUserUuid()))
                            {
                                item.isTracking = true;
                            }
                        }
                    }
                }
            }

            // Invoke adaptor to update the list
            listAdaptor.Update(contentList);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Tags are set in ExploreUserView.update: the checkbox and its hit area carry the row
        // Item, and the row itself carries the UUID string only while that user is tracked,
        // otherwise null, so clicking an untracked row does nothing.
        Object oTag = view.getTag();

        if (oTag != null)
        {
            if (oTag instanceof ExploreUserView.Item)
            {
                ExploreUserView.Item item = (ExploreUserView.Item)oTag;

                if (item.trackableUser != null)
                {
                    String userUuid = item.trackableUser.getUserUuid();

                    // The current user's own row is ignored, compared case-insensitively; the row
                    // UUID is dereferenced here, so it must be non-null.
                    User user = User.getInstance();

                    // Check to ignore 'me'
                    if (userUuid.compareToIgnoreCase(user.getUserUUID()) != 0)
                    {
                        // Toggles tracking: unTrackUser takes no UUID, while trackUser starts
                        // tracking the UUID of this row.
                        if (item.isTracking)
                            Tracker.getInstance().unTrackUser();
                        else
                            Tracker.getInstance().trackUser(userUuid);
                    }
                }
            }
            else if (oTag instanceof String)
            {
                // Check uuid of user to locate

                String userUuid = (String)oTag;

                User user = User.getInstance();

                // Check to ignore 'me'
                if (userUuid.compareToIgnoreCase(user.getUserUUID()) != 0)
                {
                    // The Tracker's current location data is used, and the map panel opens only
                    // when that data has a non-null, non-empty map id.
                    Tracker.UserLocationInfo userLocationInfo = Tracker.getInstance().getCurrentTrackUserData();

                    if (userLocationInfo != null &&
                            userLocationInfo.getMapId() != null &&
                            !userLocationInfo.getMapId().equals(""))
                    {
                        // Push user location panel to view the user location
                        ContentPanel contentPanel = new ExploreMapsPanel(getContext(), userLocationInfo);

                        // The map panel is pushed through ContentPanel's pushContentPanel, on top
                        // of this panel.
                        pushContentPanel(contentPanel);
                    }
                    else
                    {
                        // User location info is not available -> show message to user
                        showNotAvailableMessage();
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog with only a title and an OK button; the button's handler is empty, so
     * pressing it just closes the dialog.
     */
    protected void showNotAvailableMessage()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        String title = String.format("There is currently no location information for this user");

        alert.setTitle(title);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alert.show();
    }

    /**
     * Row view for one user; Item.create builds one per Item, and the listener passed in receives
     * clicks from the checkbox icon, its larger hit area and the whole row.
     */
    private static class ExploreUserView extends ListViewAdapter.ListItemView
    {
        private RoundedRectControl backPanel;
        private ImageView checkedView;
        private View checkboxClickableArea;
        private TextView titleView;
        private ImageView arrowView;

        public ExploreUserView(Context context, View.OnClickListener listener)
        {
            super(context);

            backPanel = RoundedRectControl.create(this, 5, -1);
            checkedView = Utils.Icon.create(this);
            checkboxClickableArea = Utils.Layer.create(this);
            titleView = Utils.Label.create(this, "", 24, -15132391, Font.Style.Regular, true);
            arrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            checkedView.setOnClickListener(listener);
            checkboxClickableArea.setOnClickListener(listener);
            setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height is a fifth of the given width, and the height spec is ignored: a width of 500
            // gives a row 100 tall.
            int contentHeight = (int)(contentWidth * 0.2);
            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // A 5% gutter is cut from each side: a width of 500 gives a gutter of 25 and a
            // background 450 wide starting at x 25.
            int gutterX = (int)(contentWidth * 0.05);

            x += gutterX;
            w = Math.max(w - gutterX * 2, 0);

            // ---- backPanel

            backPanel.layout(x, y, x + w, y + h);

            // ---- checkboxClickableArea

            int checkboxClickableSize = contentHeight;

            // A square hit area as tall as the row sits at the left edge of the background, giving
            // the checkbox a larger tap target than the icon alone.
            checkboxClickableArea.layout(x, y, x + checkboxClickableSize, y + checkboxClickableSize);

            x += gutterX;

            // ---- checkedView

            checkedView.measure(0, 0);
            int checkedW = checkedView.getMeasuredWidth();
            int checkedH = checkedView.getMeasuredHeight();
            // The checkbox icon is centred vertically and sits one gutter inside the background.
            y = h / 2 - checkedH / 2;
            checkedView.layout(x, y, x + checkedW, y + checkedH);

            // ---- arrowView

            arrowView.measure(0, 0);

            int arrowW = arrowView.getMeasuredWidth();
            int arrowH = arrowView.getMeasuredHeight();

            // ---- titleView

            w -= gutterX * 4 + checkedW + arrowW;
            // Title width is w minus four gutters and both icon widths, so w 450, gutter 25 and
            // icons 30 and 10 wide give 310; it starts one gutter right of the checkbox.
            x += checkedW + gutterX;

            titleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int titleH = titleView.getMeasuredHeight();
            int titleW = titleView.getMeasuredWidth();
            y = h / 2 - titleH / 2;
            titleView.layout(x, y, x + titleW, y + titleH);

            // ---- arrowView

            x = contentWidth - arrowW - gutterX * 2;
            // The arrow is right-aligned two gutters from the row edge, which is one gutter inside
            // the background.
            y = h / 2 - arrowH / 2;
            arrowView.layout(x, y, x + arrowW, y + arrowH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            Item item = (Item)data;

            Tracker.TrackableUser trackableUser = item.trackableUser;

            // ---- get title

            String title;

            // Falls back to the UUID when the user has no name.
            if (trackableUser.getUserName() != null)
                title = trackableUser.getUserName();
            else
                title = trackableUser.getUserUuid();

            // ---- is me

            User user = User.getInstance();

            // Matching the current user is case-insensitive; the row's UUID is dereferenced, so it
            // must be non-null.
            boolean me = trackableUser.getUserUuid().compareToIgnoreCase(user.getUserUUID()) == 0;

            if (me)
                title = title + " (me)";

            titleView.setText(title);

            // ---- checkedView

            int iconId;

            // Checkbox icon follows isTracking, which updateTargets sets.
            if (item.isTracking)
                iconId = R.drawable.checkbox_on_30;
            else
                iconId = R.drawable.checkbox_off_32;

            checkedView.setImageResource(iconId);
            checkedView.setTag(item);

            // The row's own tag is the UUID only while tracking, so onClick opens the map only for
            // the tracked user; a null tag makes a row click do nothing.
            checkboxClickableArea.setTag(item);

            // ---- clickable
            //
            if (item.isTracking)
                setTag(trackableUser.getUserUuid());
            else
                setTag(null);

            // ---- hide current user
            //
            checkedView.setVisibility(me ? GONE : VISIBLE);
            // The current user's own row gets no checkbox or hit area, and the arrow shows only on
            // the tracked row.
            checkboxClickableArea.setVisibility(me ? GONE : VISIBLE);

            arrowView.setVisibility(item.isTracking ? VISIBLE : GONE);
        }

        /**
         * Data for one row: isTracking starts false and is set only by updateTargets, and getType
         * reports 2 as this item's view type to the adapter.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            Tracker.TrackableUser trackableUser;
            boolean isTracking;

            public Item(Tracker.TrackableUser trackableUser)
            {
                this.trackableUser = trackableUser;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                return new ExploreUserView(context, listener);
            }

            @Override
            public int getType()
            {
                return 2;
            }
        }
    }
}
