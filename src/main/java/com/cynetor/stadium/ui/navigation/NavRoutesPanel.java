/*
 * Fetches routes for a route query when the panel is pushed and shows them as a list of tappable
 * rows. The base reply can trigger extra requests, one per route that matches a routing rule of
 * the destination; each of these re-queries that route through the rule's waypoints and replaces
 * it in place. m_Request, m_RulledRequests and m_Routes are shared across these callbacks. The
 * panel counts as loading while any request is pending, and the list is built only once none
 * remain. The nested row view draws an icon, either the route's summary text or a strip of
 * travel-mode icons, a detail line and an arrow.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.R;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.MultilineLinearLayout;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.HashSet;

public class NavRoutesPanel extends NavListPanel
{
   /**
    * Route query used for the base request, for each rule-derived request, for analytics and for
    * the detail panel opened from a row. Only the two-argument constructor sets it.
    */
   protected Navigation.RouteSpec m_RouteSpec;
   /**
    * Null until the base reply arrives. While rule-derived replies are pending, entries may be set
    * to null; those nulls are removed once the last reply is in.
    */
   protected Navigation.Routes m_Routes = null;
   /**
    * In-flight base request; non-null means the panel is still loading.
    */
   protected Http.JsonRequest m_Request = null;
   /**
    * Rule-derived requests still outstanding. Each is removed when its reply arrives, and while
    * the set is non-empty the panel stays in its loading state.
    */
   protected HashSet<Http.JsonRequest> m_RulledRequests = new HashSet<Http.JsonRequest>();


   public NavRoutesPanel(Context ctx)
   {
      super(ctx);
   }

   public NavRoutesPanel(Context ctx, Navigation.RouteSpec routeSpec)
   {
      this(ctx);

      m_RouteSpec = routeSpec;
   }

   public void activate()
   {
      super.activate();
   }

   /**
    * Cancels and forgets every pending request so that none keep the panel in its loading state
    * once it is deactivated.
    */
   public void deactivate()
   {
      super.deactivate();

      if (m_Request != null)
      {
         m_Request.cancel();
         m_Request = null;
      }

      for (Http.JsonRequest request : m_RulledRequests)
      {
         request.cancel();
      }
      // The set is cleared after the loop rather than inside it, because removing from a HashSet
      // while iterating it throws ConcurrentModificationException.
      m_RulledRequests.clear();
   }

   public void onPanelDidPush()
   {
      super.onPanelDidPush();

      // Loading starts on push rather than on activate, so each push issues one base request.
      loadRoutes();
   }

   protected void loadRoutes()
   {
      String strUrl = Navigation.getRoutesUrl(m_RouteSpec);

      // m_Request is assigned before updateContent runs below, so the first update sees a pending
      // request and shows progress.
      Requests.getInstance().getQueue().add(m_Request = new Http.JsonRequest(strUrl, new Response.Listener<Http.ObjectQueryResponse>()
      {
         @Override
         public void onResponse(Http.ObjectQueryResponse response)
         {
            didLoadRoutes(response);
         }
      }));

      updateContent();
   }

   protected void didLoadRoutes(Http.ObjectQueryResponse response)
   {
      // Cleared before updateContent so that the loading state now depends only on the
      // rule-derived requests queued below.
      m_Request = null;

      m_Routes = Navigation.createRoutes(response.getObject());

      Navigation.StadiumData stadiumData = Navigation.Data.getInstance().getStadiumData();
      Navigation.Destination dest = Navigation.Destination.toDestination(m_RouteSpec.getDestination());

      // Check possible rulles for route options
      if ((stadiumData != null) && (m_Routes != null) && (dest != null) && (dest.getRoutingRules() != null))
      {
         // Each route index that has a suitable rule gets its own request, tagged with that index
         // via setParam. For example, with three routes where only route 1 matches a rule, one
         // request is sent carrying param 1.
         for (int i=0; i<m_Routes.size(); ++i)
         {
            Navigation.Route route = m_Routes.get(i);
            Navigation.RoutingRule rule = (route != null) ? stadiumData.findSuitableRoutingRule(route, dest.getRoutingRules()) : null;

            if (rule != null)
            {
               // A failure while building or queuing a rule-derived request is swallowed, and the
               // original route at that index is kept.
               try
               {
                  // Copies the current route query and adds the rule's waypoints.
                  String strRuledUrl = Navigation.getRoutesUrl(new Navigation.RouteSpec(m_RouteSpec, rule.getWaypoints()));

                  Http.JsonRequest ruledRequest = new Http.JsonRequest(strRuledUrl, new Response.Listener<Http.ObjectQueryResponse>()
                  {
                     @Override
                     public void onResponse(Http.ObjectQueryResponse response)
                     {
                        didLoadRulledRoute(response);
                     }
                  });

                  ruledRequest.setParam(i);

                  m_RulledRequests.add(ruledRequest);

                  Requests.getInstance().getQueue().add(ruledRequest);
               }
               catch (Exception e)
               {}
            }
         }
      }

      // If no rule matched, the set is empty and the routes are shown now; otherwise the panel
      // stays in progress until the last rule reply.
      updateContent();
   }

   protected void didLoadRulledRoute(Http.ObjectQueryResponse response)
   {
      Object param = response.getRequest().getParam();
      // Recovers the route index stored by setParam, or -1 if the reply carries no Integer param.
      int routeIdx = ((param != null) && (param instanceof Integer)) ? ((Integer) param).intValue() : -1;

      // Removed before the size check below so that the last reply to arrive triggers
      // finalization.
      m_RulledRequests.remove(response.getRequest());

      Navigation.Routes routes = Navigation.createRoutes(response.getObject());
      // Only the first route of a rule reply is used; an empty or unparsable reply leaves the
      // original route in place.
      Navigation.Route ruledRoute = (routes != null) && (routes.size() > 0) ? routes.get(0) : null;

      if (ruledRoute != null)
      {
         // Remove possible duplicated (super-set)
         for (int i=0; i<m_Routes.size(); ++i)
         {
            Navigation.Route route = m_Routes.get(i);

            // Other routes equal to the rule route are nulled rather than removed, so the indices
            // held by still-pending requests stay valid. For example, [A, B, C] with the reply for
            // index 0 equal to B becomes [B', null, C].
            if ((i != routeIdx) && (route != null) && (route.isEqual(ruledRoute)))
            {
               // It is super set route (duplication)
               // Disable it
               m_Routes.set(i, null);
            }
         }

         m_Routes.set(routeIdx, ruledRoute);
      }

      // Runs only when the last rule reply has arrived; earlier replies update m_Routes without
      // redrawing.
      if (m_RulledRequests.size() == 0)
      {
         // Remove pending (null) items
         for (int i=m_Routes.size()-1; i>=0; --i)
         {
            Navigation.Route route = m_Routes.get(i);
            if (route == null)
            {
               m_Routes.remove(i);
            }
         }

         updateContent();
      }
   }

   protected void updateContent()
   {
      String strStatus = null;
      // Loading lasts while the base request or any rule-derived request is pending.
      boolean bLoading = (m_Request != null) || (m_RulledRequests.size() > 0);

      // "No routes" is reported only after every request has finished, not while replies are still
      // pending.
      if (!bLoading && ((m_Routes == null) || (m_Routes.size() == 0)))
      {
         strStatus = "No available routes between your location and selected destination";
         NavPanel.logAnalytics(m_RouteSpec, "No available routes between the current location and selected destination", -1);
      }

      showProgress(bLoading);
      showStatus(strStatus);

      // The list is built and success logged with the route count only when loading is done and
      // routes exist.
      if ((strStatus == null) && (!bLoading))
      {
         buildContent();

         NavPanel.logAnalytics(m_RouteSpec, "Success", m_Routes.size());
      }
   }

   /**
    * Appends a top spacer, the heading, then one row per route, each followed by a small spacer,
    * and a bottom spacer. It then notifies the adapter and lays out again.
    */
   protected void buildContent()
   {
      m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(50));
      m_ContentList.add(new NavListPanel.HeadingListItemView.Item("Select Route", 24, 0xFF191919, Font.Style.Regular, Gravity.CENTER_HORIZONTAL));
      m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

      for (Navigation.Route route : m_Routes)
      {
         m_ContentList.add(new RouteEntryListItemView.Item(route));
         m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
      }

      m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

      m_ListAdaptor.notifyDataSetChanged();

      doLayout();
   }

   /**
    * Reads the route from the tag that update() stored on the row. The route is null when the view
    * is not a route row, and the detail panel is pushed either way.
    */
   protected void onEntry(View view)
   {
      RouteEntryListItemView routeView = ((view != null) && (view instanceof RouteEntryListItemView)) ? (RouteEntryListItemView)view : null;
      Navigation.Route route = ((routeView != null) && (routeView.getTag() != null) && (routeView.getTag() instanceof Navigation.Route)) ? (Navigation.Route)routeView.getTag() : null;

      pushContentPanel(new NavRoutePanel(getContext(), route, m_RouteSpec));
   }

   /**
    * List row made of a rounded white background inset by outer gutters, a left icon, the summary
    * text or icon strip, a grey detail line and a right arrow.
    */
   public static class RouteEntryListItemView extends ListViewAdapter.ListItemView
   {
      /**
       * Minimum row height in design units, passed through Utils.AppView.getViewHeight and
       * Screen.ddpY before use.
       */
      protected int m_ContentH = 75;
      protected int m_OuterGutterX = 20;
      protected int m_InnerGutterX = 15;
      protected int m_InnerGutterY = 5;

      /**
       * Rightwards-arrow character placed between entries of the summary icon strip.
       */
      protected String m_SummaryLayoutSplitterText = new String(Character.toChars(0x2192));
      /**
       * Accumulated walking distance below this value, in the units of step distance values, gets
       * no walk icon.
       */
      protected int m_MinSummaryWalkDistance = 165;

      protected RoundedRectControl m_BackPanel;
      protected ImageView m_IconView;
      protected TextView m_SummaryTextView;
      protected MultilineLinearLayout m_SummaryLayoutView;
      protected TextView m_DetailView;
      protected ImageView m_ArrowView;

      public RouteEntryListItemView(Context context, View.OnClickListener listner)
      {
         super(context);
         setOnClickListener(listner);

         m_BackPanel = RoundedRectControl.create(this, Screen.ddpX(3), 0xFFFFFFFF);
         m_IconView = Utils.Icon.create(this, R.drawable.explore_home_icon_icon, ImageView.ScaleType.CENTER_CROP);
         m_SummaryTextView = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Book, true);
         m_SummaryLayoutView = MultilineLinearLayout.create(this, Screen.ddpX(3), Screen.ddpY(3));
         m_DetailView = Utils.Label.create(this, "", 20, 0xFF7F7F7F, Font.Style.Book, true);
         m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_05x13);
      }

      /**
       * Text width is the full width minus the outer and inner gutters on both sides, minus the
       * icon and the arrow, each with one inner gutter. Height is the larger of the minimum row
       * height and the taller of icon or text, plus two inner gutters.
       */
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
         int mW, mH;

         int contentW = MeasureSpec.getSize(widthMeasureSpec);
         int contentH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

         int outerGutterX = Screen.ddpX(m_OuterGutterX);
         int innerGutterX = Screen.ddpX(m_InnerGutterX);
         int innerGutterY = Screen.ddpY(m_InnerGutterY);

         int width = contentW;
         int height = contentH;

         width = Math.max(width - (outerGutterX * 2) - (innerGutterX * 2), 0);

         // The icon is bounded by the minimum row height less the vertical gutters; for a 75-unit
         // row with 5-unit gutters, about 65 units square before density scaling.
         mW = mH = Math.max(height - (innerGutterY * 2), 0);
         m_IconView.measure(MeasureSpec.makeMeasureSpec(mW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(mH, MeasureSpec.AT_MOST));
         int iconH = m_IconView.getMeasuredHeight();
         width = Math.max(width - m_IconView.getMeasuredWidth() - innerGutterX, 0);

         m_ArrowView.measure(0, 0);
         width = Math.max(width - m_ArrowView.getMeasuredWidth() - innerGutterX, 0);

         m_SummaryTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
         // Empty text counts as zero height, so a missing summary or detail takes no vertical
         // space.
         int summaryTextH = (Utils.Str.lenght(m_SummaryTextView.getText()) > 0) ? m_SummaryTextView.getMeasuredHeight() : 0;

         m_SummaryLayoutView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
         int summaryLayoutH = (m_SummaryLayoutView.getChildCount() > 0) ? m_SummaryLayoutView.getMeasuredHeight() : 0;

         m_DetailView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
         int detailH = (Utils.Str.lenght(m_DetailView.getText()) > 0) ? m_DetailView.getMeasuredHeight() : 0;

         // Summary text and summary layout share the same row
         int summaryH = Math.max(summaryTextH, summaryLayoutH);
         // The gap between summary and detail is added only when both are present; for example, a
         // summary of 30 and a detail of 24 with a gap of 5 gives 59.
         int textH = summaryH + detailH + (((summaryH > 0) && (detailH > 0)) ? innerGutterY : 0);

         // The row grows for tall text but never shrinks below the minimum height.
         contentH = Math.max(Math.max(textH, iconH) + (innerGutterY * 2), contentH);

         setMeasuredDimension(contentW, contentH);
      }

      /**
       * Repeats the width subtractions from onMeasure so children are laid out at the widths they
       * were measured with. The icon is again bounded by the minimum row height, not by the actual
       * row height.
       */
      protected void doLayout(int contentWidth, int contentHeight)
      {
         int mW, mH;

         int outerGutterX = Screen.ddpX(m_OuterGutterX);
         int innerGutterX = Screen.ddpX(m_InnerGutterX);
         int innerGutterY = Screen.ddpY(m_InnerGutterY);

         int cX = 0;
         int cY = 0;
         int cW = contentWidth;
         int cH = contentHeight;

         cX += outerGutterX;
         cW = Math.max(cW - (outerGutterX * 2), 0);
         m_BackPanel.layout(cX, cY, cX + cW, cY + cH);

         cX += innerGutterX;
         cW = Math.max(cW - (innerGutterX * 2), 0);

         mW = mH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH)) - (innerGutterY * 2);
         m_IconView.measure(MeasureSpec.makeMeasureSpec(mW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(mH, MeasureSpec.AT_MOST));
         m_IconView.layout(cX, cY + (cH - m_IconView.getMeasuredHeight()) / 2, cX + m_IconView.getMeasuredWidth(), cY + (cH - m_IconView.getMeasuredHeight()) / 2 + m_IconView.getMeasuredHeight());
         cX += m_IconView.getMeasuredWidth() + innerGutterX;
         cW = Math.max(cW - m_IconView.getMeasuredWidth() - innerGutterX, 0);

         m_ArrowView.measure(0, 0);
         // The arrow is right-aligned at the inner content edge and centered vertically, then its
         // width and one gutter are taken from the text width.
         m_ArrowView.layout(cX + cW - m_ArrowView.getMeasuredWidth(), cY + (cH - m_ArrowView.getMeasuredHeight()) / 2, cX + cW - m_ArrowView.getMeasuredWidth() + m_ArrowView.getMeasuredWidth(), cY + (cH - m_ArrowView.getMeasuredHeight()) / 2 + m_ArrowView.getMeasuredHeight());
         cW = Math.max(cW - m_ArrowView.getMeasuredWidth() - innerGutterX, 0);

         m_SummaryTextView.measure(MeasureSpec.makeMeasureSpec(cW, MeasureSpec.AT_MOST), 0);
         int summaryTextH = (Utils.Str.lenght(m_SummaryTextView.getText()) > 0) ? m_SummaryTextView.getMeasuredHeight() : 0;

         m_SummaryLayoutView.measure(MeasureSpec.makeMeasureSpec(cW, MeasureSpec.AT_MOST), 0);
         int summaryLayoutH = (m_SummaryLayoutView.getChildCount() > 0) ? m_SummaryLayoutView.getMeasuredHeight() : 0;

         m_DetailView.measure(MeasureSpec.makeMeasureSpec(cW, MeasureSpec.AT_MOST), 0);
         int detailH = (Utils.Str.lenght(m_DetailView.getText()) > 0) ? m_DetailView.getMeasuredHeight() : 0;

         int summaryH = Math.max(summaryTextH, summaryLayoutH);
         int textH = summaryH + detailH + (((summaryH > 0) && (detailH > 0)) ? innerGutterY : 0);

         // Centers the text block vertically. Summary text and summary layout occupy the same row
         // because update() leaves at most one of them with content.
         cY += (cH - textH) / 2;
         m_SummaryTextView.layout(cX, cY, cX + cW, cY + summaryTextH);
         m_SummaryLayoutView.layout(cX, cY, cX + cW, cY + summaryLayoutH);
         cY += summaryH + (((summaryH > 0) && (detailH > 0)) ? innerGutterY : 0);
         m_DetailView.layout(cX, cY, cX + cW, cY + detailH);
         cY += detailH;
      }

      /**
       * Shows the summary text when the route has one; otherwise it builds the icon strip. The
       * route is stored as the tag so onEntry can read it.
       */
      public void update(ListViewAdapter.BaseDataType data)
      {
         Item item = (Item)data;
         Navigation.Route route = item.m_Route;

         m_SummaryTextView.setText((route != null) ? route.getSummary() : null);

         if ((route != null) && (Utils.Str.lenght(route.getSummary()) == 0))
         {
            buildSummaryLayout(route);
         }
         else
         {
            m_SummaryLayoutView.removeAllViews();
         }

         m_DetailView.setText((route != null) ? route.getDescription() : null);

         setTag(route);
      }

      /**
       * Adds up consecutive walking distances and emits a walk icon when a non-walk step breaks
       * the run. Each transit step adds a vehicle entry, and a final flush covers walking at the
       * end. For example, Walk 100, Walk 80, bus, Walk 50 gives walk, arrow, bus; the trailing 50
       * is below the minimum and is dropped.
       */
      protected void buildSummaryLayout(Navigation.Route route)
      {
         m_SummaryLayoutView.removeAllViews();

         if (route.getSteps() != null)
         {
            int walkDist = 0;
            for (Navigation.Step step : route.getSteps())
            {
               // Walking step
               if (step.getTravelMode() == Navigation.TravelMode.Walk)
               {
                  walkDist += ((step.getDistance() != null) ? step.getDistance().getValue() : 0);
               }
               else
               {
                  if (walkDist > 0)
                  {
                     addSummaryWalkStepLayoutEntry(walkDist);
                     walkDist = 0;
                  }
               }

               // Transit step
               if (step.getTravelMode() == Navigation.TravelMode.Transit)
               {
                  addSummaryVehicleStepLayoutEntry(step.getTransitDetails());
               }
            }

            addSummaryWalkStepLayoutEntry(walkDist);
         }
      }

      /**
       * A splitter is added only after an existing entry, so the strip never starts with an arrow.
       */
      protected void addSummarySplitterLayoutEntry()
      {
         if (m_SummaryLayoutView.getChildCount() > 0)
         {
            Utils.Label.create(m_SummaryLayoutView, m_SummaryLayoutSplitterText, 20, 0xFF7F7F7F, Font.Style.Regular);
         }
      }

      protected void addSummaryWalkStepLayoutEntry(int WalkDist)
      {
         if (m_MinSummaryWalkDistance <= WalkDist)
         {
            addSummarySplitterLayoutEntry();
            IconWrapper.create(m_SummaryLayoutView, R.drawable.navigation_vehicle_walk, Screen.ddpX(20), Screen.ddpY(20));
         }
      }

      /**
       * Skips the step when the vehicle type has no icon. Otherwise it adds a horizontal bar
       * holding the vehicle icon and a line label.
       */
      protected void addSummaryVehicleStepLayoutEntry(Navigation.Transit.Details transitDetails)
      {
         Navigation.Transit.Line line = (transitDetails != null) ? transitDetails.getLine() : null;
         Navigation.Transit.Vehicle vehicle = (line != null) ? line.getVehicle() : null;

         int iIconResId = (vehicle != null) ? NavPanel.getVehicleIconId(vehicle.getType()) : 0;
         if (iIconResId != 0)
         {
            addSummarySplitterLayoutEntry();

            LinearLayout iconBarLayout = new LinearLayout(getContext());
            iconBarLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            iconBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            iconBarLayout.setGravity(Gravity.CENTER_VERTICAL);
            m_SummaryLayoutView.addView(iconBarLayout);

            IconWrapper iconWrapper = IconWrapper.create(iconBarLayout, iIconResId, Screen.ddpX(20), Screen.ddpY(20));
            iconWrapper.setPadding(0, 0, Screen.ddpX(2), 0);

            // line is non-null here, because a non-zero icon id requires a non-null vehicle, which
            // in turn requires a non-null line. The label uses the short name, falling back to the
            // full name.
            String strVehicleSign = (line.getShortName() != null) ? line.getShortName() : line.getName();
            // A text color of 0 falls back to opaque black.
            int iSignColor = (line.getTextColor() != 0) ? line.getTextColor() : 0xFF000000;
            TextView lineLabel = Utils.Label.create(iconBarLayout, strVehicleSign, 16, iSignColor, Font.Style.Regular);

            // A non-zero line color becomes the label background, with padding on all sides.
            // Without one, only a small left gap separates the label from the icon.
            if (line.getColor() != 0)
            {
               lineLabel.setBackgroundColor(line.getColor());
               lineLabel.setPadding(Screen.ddpX(2), Screen.ddpY(1), Screen.ddpX(2), Screen.ddpY(1));
            }
            else
            {
               lineLabel.setPadding(Screen.ddpX(2), 0, 0, 0);
            }
         }
      }

      public static class Item extends ListViewAdapter.BaseDataType
      {
         /**
          * Constant view type this adapter item reports for route rows.
          */
         public int getType() { return 5; }

         public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
         {
            return new RouteEntryListItemView(context, listener);
         }

         public Item() {}

         public Item(Navigation.Route route)
         {
            this();

            m_Route = route;
         }

         public Navigation.Route m_Route = null;
      }

      /**
       * Fixed-size box whose measured size ignores the parent's constraints: it is the given
       * content size plus padding. The icon is centered within the padded area.
       */
      public static class IconWrapper extends BaseView
      {
         protected ImageView m_IconView = null;

         protected int m_ContentWidth = 0;
         protected int m_ContentHeight = 0;

         public IconWrapper(Context context)
         {
            super(context);

            m_IconView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
         }

         public IconWrapper(Context context, int resIconId, int contentWidth, int contentHeight)
         {
            this(context);

            m_IconView.setImageResource(resIconId);

            m_ContentWidth = contentWidth;
            m_ContentHeight = contentHeight;
         }

         protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
         {
            // For example, a 20x20 box with 2 right padding measures 22x20.
            setMeasuredDimension(m_ContentWidth + getPaddingLeft() + getPaddingRight(), m_ContentHeight + getPaddingTop() + getPaddingBottom());
         }

         protected void doLayout(int contentWidth, int contentHeight)
         {
            int cX = 0;
            int cY = 0;
            int cW = contentWidth;
            int cH = contentHeight;

            cX += getPaddingLeft();
            cW = Math.max(cW - getPaddingLeft() - getPaddingRight(), 0);

            cY += getPaddingTop();
            cH = Math.max(cH - getPaddingTop() - getPaddingBottom(), 0);

            m_IconView.measure(MeasureSpec.makeMeasureSpec(cW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(cH, MeasureSpec.AT_MOST));
            m_IconView.layout(cX + (cW - m_IconView.getMeasuredWidth()) / 2, cY + (cH - m_IconView.getMeasuredHeight()) / 2, cX + (cW - m_IconView.getMeasuredWidth()) / 2 + m_IconView.getMeasuredWidth(), cY + (cH - m_IconView.getMeasuredHeight()) / 2 + m_IconView.getMeasuredHeight());
         }

         /**
          * Creates a wrapper with no icon and zero content size and adds it to the parent.
          */
         public static IconWrapper create(ViewGroup parent)
         { IconWrapper Wrapper = new IconWrapper(parent.getContext()); parent.addView(Wrapper); return Wrapper; }

         /**
          * Creates a wrapper showing the given drawable at the given content size and adds it to
          * the parent.
          */
         public static IconWrapper create(ViewGroup parent, int resIconId, int contentWidth, int contentHeight)
         { IconWrapper Wrapper = new IconWrapper(parent.getContext(), resIconId, contentWidth, contentHeight); parent.addView(Wrapper); return Wrapper; }
      }
   }
}
