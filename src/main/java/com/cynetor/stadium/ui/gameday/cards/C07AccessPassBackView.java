/*
 * Back face of the access-pass card that shows recent loyalty points: a title, a fixed column
 * heading and a list with one row per points entry. activate registers a Loyalty listener, builds
 * the list from the points already cached, then asks Loyalty to refresh. Each points-changed
 * callback rebuilds the list through buildContent, which fills a new display list, hands it to the
 * adapter and lays the panel out again. deactivate removes the listener, so the two calls must be
 * paired. Rows are PointsListItemView instances built from Item data, each followed by a thin
 * spacing row.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.ui.gameday.CardBackContentPanel;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.data.Loyalty;

import java.text.SimpleDateFormat;
import java.util.Date;

public class C07AccessPassBackView extends CardBackContentPanel implements View.OnClickListener
{
	/**
	 * buildContent hides the spinner, and nothing in this class shows it again.
	 */
	protected ProgressBar m_Progress;
    /**
     * Centered message, shown only when Loyalty returns no points list and hidden again once a
     * list arrives.
     */
    protected TextView m_StatusLabel;
	protected TextView m_TitleView;
	protected RecentActivityHeadingView m_HeadingView;
	protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;
    /**
     * Rows are appended to a fresh list on every build. The adapter is handed the whole list each
     * time.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);

    /**
     * Rebuilds the list whenever Loyalty reports new points data; it is registered only between
     * activate and deactivate.
     */
    Loyalty.Listener m_LoyaltyListener = new Loyalty.Listener()
    {
        @Override
        public void onPointsDataChanged()
        {
            buildContent();
        }
    };

	public C07AccessPassBackView(Context context)
	{
		super(context, Card.Type.AccessPass);

		m_TitleView = Utils.Label.create(this, "Recent Activity", 24, 0xFFFFFFFF, Font.Style.Bold, Gravity.LEFT);

        m_ListAdaptor = new ListViewAdapter(getContext(), 4);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(0xFF555555);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
		// The list and heading start GONE, so only the title and the progress bar show until
		// buildContent first runs.
		m_ListView.setVisibility(GONE);
        addView(m_ListView);

		m_HeadingView = new RecentActivityHeadingView(context);
		m_HeadingView.setVisibility(GONE);
		addView(m_HeadingView);

        m_Progress = Utils.Progress.create(this);
        m_StatusLabel = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER, true);
        m_StatusLabel.setVisibility(GONE);
	}

	@Override
	protected void layoutContent(int x, int y, int w, int h)
	{
        super.layoutContent(x, y, w, h);
        // cx and cy are the content size widened by twice the padding on each axis; the progress
        // bar and status label are centered on this area, not on the padded list area below.
        int cx = w + Screen.ddpX(0) * 2;
        int cy = h + Screen.ddpY(0) * 2;

		int padding = Screen.ddpX(0);
		x += padding;
		w = Math.max(w - padding * 2, 0);

		// The title is centered vertically in the inherited header band; the space below it, less
		// a bottom gap, goes to the heading and the list.
		int title_h = m_HeaderHeight;

		m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		int title_w = m_TitleView.getMeasuredWidth();
		int theight = m_TitleView.getMeasuredHeight();
		int ty = y + (title_h - theight) / 2;
		m_TitleView.layout(x, ty, x + title_w, ty + theight);

		y += title_h;
		h = Math.max(h - title_h - Screen.ddpY(0), 0);

		m_HeadingView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		int heading_w = m_HeadingView.getMeasuredWidth();
		int heading_h = m_HeadingView.getMeasuredHeight();
		m_HeadingView.layout(x, y, x + heading_w, y + heading_h);

		h -= heading_h;
		y += heading_h;

        // The width is forced to the full padded width so rows span it, and the height is capped
        // at what is left below the heading. The list is then placed in exactly that box, whatever
        // it measured.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);

        // The bar is measured unconstrained, then laid out at twice its natural size and centered.
        // For example, a natural 48x48 on a 1000x800 area gives a 96x96 box at 452,352.
        m_Progress.measure(0, 0);
        int progress_w = m_Progress.getMeasuredWidth() * 2;
        int progress_h = m_Progress.getMeasuredHeight() * 2;
        int progress_x = cx / 2 - progress_w / 2;
        int progress_y = cy / 2 - progress_h / 2;
        m_Progress.layout(progress_x, progress_y, progress_x + progress_w, progress_y + progress_h);

        // The label wraps within four fifths of the padded width and is centered the same way as
        // the progress bar.
        m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(w * 4 / 5, MeasureSpec.AT_MOST), 0);
        int status_w = m_StatusLabel.getMeasuredWidth();
        int status_h = m_StatusLabel.getMeasuredHeight();
        int status_x = cx / 2 - status_w / 2;
        int status_y = cy / 2 - status_h / 2;
        m_StatusLabel.layout(status_x, status_y, status_x + status_w, status_y + status_h);
	}

    @Override
    public void activate()
    {
        // The listener is added before refreshPoints so the refreshed data triggers a rebuild;
        // buildContent in between shows whatever points are already cached.
        super.activate();
		Loyalty.getInstance().addListener(m_LoyaltyListener);

		buildContent();

		Loyalty.getInstance().refreshPoints();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        // If the listener stayed registered, Loyalty callbacks would keep rebuilding this panel
        // after it is deactivated.
        Loyalty.getInstance().removeListener(m_LoyaltyListener);
    }

    private void buildContent()
    {
		// The heading and list are made visible on every build, even when the points are null, so
		// a failed load shows the status text over the rows the adapter already holds.
		m_HeadingView.setVisibility(VISIBLE);
		m_ListView.setVisibility(VISIBLE);

        m_Progress.setVisibility(GONE);

        Loyalty.PointsItem.List pointsData = Loyalty.getInstance().getPoints();

        // Null points leave the adapter's current rows untouched.
        if (pointsData == null)
        {
            m_StatusLabel.setText("Error occured");
            m_StatusLabel.setVisibility(VISIBLE);
        }
        else
        {
            m_StatusLabel.setVisibility(GONE);
            // A new list on each build drops rows from earlier builds; an empty points list gives
            // the adapter an empty list.
            m_ContentList = new ListViewAdapter.DisplayDataList(this);
            for (Loyalty.PointsItem pData: pointsData)
            {
                String activityDate = pData.getAwardDate();
                String activityName = pData.getPointActivityName();
                String yeards = pData.getPointsAwarded();
                // Only the first ten characters of the award date are kept, so the date must be
                // non-null and at least ten characters long, or substring throws.
                m_ContentList.add(new PointsListItemView.Item(activityDate.substring(0, 10), activityName, yeards));

                //The spacing View
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(1, 0xFFA5ACAF));

            }

            // The adapter gets two entries per points item, alternating data and spacing: three
            // points items give six rows.
            m_ListAdaptor.Update(m_ContentList);
        }

        // Layout runs after the visibility changes so the newly visible views get positioned.
        doLayout();
    }

    @Override
    public void onClick(View view)
    {

    }

	/**
	 * Static column header using the same width fractions as PointsListItemView, with Date and
	 * Activity labels on the left and a Yards label right-aligned.
	 */
	public static class RecentActivityHeadingView extends BaseView
	{
        protected int m_BackPanelRadius = 5;
        /**
         * Design height, converted through getViewHeight and ddpY in onMeasure.
         */
        protected int m_ContentH = 60;
        protected int m_OuterGutterX = 0;
        protected int m_InnerGutterX = 15;
		protected TextView m_DateView;
		protected TextView m_ActivityView;
		protected TextView m_ChangeView;

		public RecentActivityHeadingView(Context context)
		{
			super(context);

			setBackgroundColor(0xFF555555);
			m_DateView = Utils.Label.create(this, "Date", 24, 0xFFFFFFFF, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			m_ActivityView = Utils.Label.create(this, "Activity", 24, 0xFFFFFFFF, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			m_ChangeView = Utils.Label.create(this, "Yards", 24, 0xFFFFFFFF, Font.Style.Book, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Takes the offered width whatever the spec mode, and a fixed height that does not
			// depend on the labels.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = Utils.AppView.getViewHeight(m_ContentH);
			height = Screen.ddpY(height);

			setMeasuredDimension(width, height);
		}

		@Override
		protected void doLayout(int pWidth, int pHeight)
		{
			int x = 0;
			int y = 0;
			int cx = pWidth;
			int cy = pHeight;

			int margin = Screen.ddpX(m_OuterGutterX);
			x += margin;
			cx = Math.max(cx - margin * 2, 0);

			int innerGutterX = Screen.ddpX(m_InnerGutterX);

			// Columns are fractions of the inner width. With cx of 1200, the date gets 300, the
			// activity 600 and the yards 400; the date starts at the inner gutter, the activity
			// directly after it, and the yards column ends one gutter short of cx.
			m_DateView.measure(MeasureSpec.makeMeasureSpec(cx / 4, MeasureSpec.EXACTLY), 0);
			m_ActivityView.measure(MeasureSpec.makeMeasureSpec(cx / 2, MeasureSpec.EXACTLY), 0);
			m_ChangeView.measure(MeasureSpec.makeMeasureSpec(cx / 3, MeasureSpec.EXACTLY), 0);

			int th = m_DateView.getMeasuredHeight();
			int tw = m_DateView.getMeasuredWidth();
			int aw = m_ActivityView.getMeasuredWidth();
			int cw = m_ChangeView.getMeasuredWidth();

			int tx = x + innerGutterX;
			// All three labels share the date label's height and vertical offset.
			int ty = y + (cy - th) / 2;
			m_DateView.layout(tx, ty, tx + tw, ty + th);

			tx += tw;
			m_ActivityView.layout(tx, ty, tx + aw, ty +th);

			tx = cx - cw - innerGutterX;
			m_ChangeView.layout(tx, ty, tx + cw, ty + th);
		}
	}

	/**
	 * One row of the points list: date, activity name and points over a back panel the size of the
	 * row. The adapter calls update with an Item to fill it.
	 */
	public static class PointsListItemView extends ListViewAdapter.ListItemView
	{
        protected int m_BackPanelRadius = 0;
        protected int m_ContentH = 60;
        protected int m_InnerGutterX = 15;
        protected RoundedRectControl m_BackPanel;
		protected TextView m_DateView;
		protected TextView m_ActivityView;
		protected TextView m_ChangeView;

		public PointsListItemView(Context context)
		{
			super(context);

			int mainPanelColor = 0xFF555555;
            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, mainPanelColor);

            int color = 0xFFFFFFFF;
			m_DateView = Utils.Label.create(this, "", 18, color, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            m_ActivityView = Utils.Label.create(this, "",18, color, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);
			m_ChangeView = Utils.Label.create(this, "",18, color, Font.Style.Book, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = Utils.AppView.getViewHeight(m_ContentH);
			height = Screen.ddpY(height);

			setMeasuredDimension(width, height);
		}

		@Override
		protected void doLayout(int pWidth, int pHeight)
		{

			int x = 0;
			int y = 0;
			int cx = pWidth;
			int cy = pHeight;

            x += 0;
            cx = Math.max(cx - 0 * 2, 0);

            // The back panel covers the whole row behind the labels.
            m_BackPanel.layout(x, y, x + cx, y + cy);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);

			// Same width fractions as the heading, so the row columns line up under the heading
			// labels.
			m_DateView.measure(MeasureSpec.makeMeasureSpec(cx / 4, MeasureSpec.EXACTLY), 0);
			m_ActivityView.measure(MeasureSpec.makeMeasureSpec(cx / 2, MeasureSpec.EXACTLY), 0);
			m_ChangeView.measure(MeasureSpec.makeMeasureSpec(cx / 3, MeasureSpec.EXACTLY), 0);

			int th = m_DateView.getMeasuredHeight();
			int tw = m_DateView.getMeasuredWidth();
			int aw = m_ActivityView.getMeasuredWidth();
			int ah = m_ActivityView.getMeasuredHeight();
			int cw = m_ChangeView.getMeasuredWidth();

			int tx = x + innerGutterX;
			int ty = y + (cy - th) / 2;
			m_DateView.layout(tx, ty, tx + tw, ty + th);

            tx += tw;
            // The activity label, created with the extra true flag, is centered on its own
            // measured height rather than the date label's.
            int ay = y + (cy - ah) / 2;
            m_ActivityView.layout(tx, ay, tx + aw, ay + ah);

			tx = cx - cw - innerGutterX;
			m_ChangeView.layout(tx, ty, tx + cw, ty + th);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Any other data type is ignored, and the row keeps its previous text.
			if (data == null || !(data instanceof C07AccessPassBackView.PointsListItemView.Item))
				return;

			C07AccessPassBackView.PointsListItemView.Item item = (C07AccessPassBackView.PointsListItemView.Item)data;

			Date namedDate = null;
			// Parsing tries yyyy-MM-dd first, then a long month-name form. If both fail, or the
			// date is null, the raw string is shown instead.
			if (item.m_Date != null)
			{
                namedDate = Utils.DateTime.parseDate(item.m_Date, "yyyy-MM-dd");
                if(namedDate == null)
                    namedDate = Utils.DateTime.parseDate(item.m_Date, "MMMM dd yyyy");
			}

			if (namedDate != null)
			{
                // Reformatted as the month with no leading zero, a slash, then the two-digit day.
                SimpleDateFormat formatter = new SimpleDateFormat("M/dd");
                String dateString = formatter.format(namedDate);

				m_DateView.setText(dateString);
			}
			else
			{
                m_DateView.setText(item.m_Date);
			}

            m_ActivityView.setText(item.m_Name);
			// The points get a plus prefix; a null value would show as +null.
			m_ChangeView.setText("+" + item.m_Points);

			// Laid out again at the current size because the date and activity texts have changed.
			doLayout(getWidth(), getHeight());
		}

		/**
		 * Row data holding the raw strings; create supplies the matching row view, and getType
		 * returns the fixed code 3.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Date;
			public String m_Name;
			public String m_Points;

			public Item(String date, String name, String points)
			{
                m_Date = date;
				m_Name = name;
				m_Points = points;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener onClick)
			{
				return new C07AccessPassBackView.PointsListItemView(context);
			}

			@Override
			public int getType()
			{
				return 3;
			}
		}
	}
}
