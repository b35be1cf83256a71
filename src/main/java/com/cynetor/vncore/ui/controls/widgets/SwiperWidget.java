/*
 * Builds a horizontally swiping pager of child widgets from a "pages" JSON array, with optional
 * previous and next arrow images and a row of page-indicator dots. setData fills the inherited
 * widgets list, creating the children with customActionListener so that a "swiper_next" action
 * advances the pager. It also records the dot images for each page, keyed by widget position, and
 * then notifies pagerAdapter, which hands the stored widgets themselves to the ViewPager. Every
 * page change goes through updateCurrentPage, which swaps the selected dot and shows or hides the
 * arrows; layoutInFrame places the pager over the frame, with arrows and dots on top of it.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.vncore.R;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ListViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwiperWidget extends Widget implements ListViewAdapter.ListItemInterface {

    protected ViewPager pagesViewPager;
    /**
     * Vertical offsets of the dot row in base-size units, from the default "pagination" object; 0
     * means unset.
     */
    private int paginatorTopPosition;
    private int paginatorBottomPosition;
    private SwiperPageIndicator pageIndicator;

    private Widget.ImageWidget prevIndicator;
    private Widget.ImageWidget nextIndicator;
    /**
     * Set when a "navigation" object exists; only then does updateCurrentPage toggle the arrows.
     */
    private boolean useNavIndicators;

    private int mPageWidth = 0;
    /**
     * Fraction of the pager width that each page takes, set once from the first page with a
     * nonzero "size" width; 0 means full-width pages.
     */
    private float mPageWidthRatio = 0.0f;

    public SwiperWidget(Context context) {
        super(context);

        pagesViewPager = new ViewPager(getContext());
        pagesViewPager.setId(R.id.swiper_pager);
        pagesViewPager.setAdapter(pagerAdapter);
        pagesViewPager.setOnPageChangeListener(pageChangeListener);
        pagesViewPager.setClipToPadding(false);

        addView(pagesViewPager);

        prevIndicator = new Widget.ImageWidget(context);
        addView(prevIndicator);
        // Arrows stay hidden until updateCurrentPage finds a neighbour page to move to.
        prevIndicator.setVisibility(GONE);

        nextIndicator = new Widget.ImageWidget(context);
        addView(nextIndicator);
        nextIndicator.setVisibility(GONE);

        pageIndicator = new SwiperPageIndicator(getContext());
        addView(pageIndicator);
    }


    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {

        pagesViewPager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        pagesViewPager.layout(x, y, x + w, y + h);

        // prev
        if (prevIndicator.getVisibility() == VISIBLE) {
            // measure(0, 0) passes UNSPECIFIED specs, so the arrow reports its natural size.
            prevIndicator.measure(0,0);
            int prevW = prevIndicator.getMeasuredWidth();
            int prevH = prevIndicator.getMeasuredHeight();
            // The previous arrow sits half its own width in from the left edge and is centred
            // vertically.
            int i = (int)(prevW * 0.5);
            int i1 = h / 2 - prevH / 2;
            prevIndicator.layout(i, i1, i + prevW, i1 + prevH);
        }
        // next
        if (nextIndicator.getVisibility() == VISIBLE) {
            nextIndicator.measure(0,0);
            int nextW = nextIndicator.getMeasuredWidth();
            int nextH = nextIndicator.getMeasuredHeight();
            // The next arrow mirrors it: its left edge is 1.5 widths in from the right, e.g. w 320
            // and width 40 give 260, which leaves a 20 px margin.
            int i = (int) (w - nextW * 1.5);
            int i1 = h / 2 - nextH / 2;
            nextIndicator.layout(i, i1, i + nextW, i1 + nextH);
        }

        // page indicator
        pageIndicator.measure(0,0);
        int pageIndW = pageIndicator.getMeasuredWidth();
        int pageIndH = pageIndicator.getMeasuredHeight();
        int i = w / 2 - pageIndW / 2;
        double heightRatio = baseHeight > 0 ? (h / baseHeight) : 1;
        // The dot row uses a "top" offset scaled by h/baseHeight, else a scaled "bottom" offset,
        // else sits two row heights above the bottom. E.g. with baseHeight 568 and h 284 the ratio
        // is 0.5, so top 100 gives y 50, and bottom 40 with a 10 px row gives 284 - 20 - 10 = 254.
        int i1 = paginatorTopPosition > 0 ? (int)(paginatorTopPosition * heightRatio) : (paginatorBottomPosition > 0 ? (int)(h - paginatorBottomPosition * heightRatio - pageIndH) : (h - pageIndH * 2));
        pageIndicator.layout(i, i1, i + pageIndW, i1 + pageIndH);
    }

    @Override
    public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, ActionListener actionListener) {
        super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);

        Configs.Config config = Configs.getInstance().getConfig();
        String contextUrl = config != null ? config.getContentBaseUrl() : null;

        // A "base-size" object overwrites the baseWidth and baseHeight fields, which feed
        // heightRatio and handleCustonPageSize. A missing w or h becomes 0, and a 0 height makes
        // heightRatio 1.
        JSONObject baseSizeData = contentData.optJSONObject("base-size");
        if (baseSizeData != null) {
            this.baseWidth = baseSizeData.optInt("w");
            this.baseHeight = baseSizeData.optInt("h");
        }

        // Navigation arrows
        JSONObject navigationData = contentData.optJSONObject("navigation");
        if (navigationData != null) {
            useNavIndicators = true;
            // The arrows get the caller's base size, because the parameters shadow the fields just
            // set.
            prevIndicator.setData(navigationData.optJSONObject("prev"), contextUrl, baseWidth, baseHeight, actionListener);
            prevIndicator.update();
            nextIndicator.setData(navigationData.optJSONObject("next"), contextUrl, baseWidth, baseHeight, actionListener);
            nextIndicator.update();
        }

        // Pagination controls, default and per page configs if any
        Map<Integer, JSONObject> pagData = new HashMap<>();
        JSONObject defaultPaginationData = contentData.optJSONObject("pagination");

        // Data
        JSONArray pages = contentData.optJSONArray("pages");
        if (pages != null && pages.length() > 0) {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject currentPage = pages.optJSONObject(i);
                if (currentPage != null) {
                    handleCustonPageSize(currentPage);

                    // A page is first tried as a widget itself. If that fails, its "content"
                    // object becomes the widget and its own "pagination", when it has one, is
                    // used for that index instead of the default.
                    Widget currentWidget = WidgetHelper.createWidget(getContext(), currentPage, contextUrl, customActionListener);
                    if (currentWidget == null) {
                        JSONObject customData = currentPage.optJSONObject("content");
                        currentWidget = WidgetHelper.createWidget(getContext(), customData, contextUrl, customActionListener);

                        JSONObject customPaginationData = currentPage.optJSONObject("pagination");
                        // A page that hides the dot row still needs both dot images, so missing
                        // "normal" and "selected" entries are copied from the default pagination.
                        if (customPaginationData != null && customPaginationData.optBoolean("hidden", false)) {
                            try {
                                if (customPaginationData.opt("normal") == null) {
                                    customPaginationData.put("normal", defaultPaginationData != null ? defaultPaginationData.opt("normal") : null);
                                }
                                if (customPaginationData.opt("selected") == null) {
                                    customPaginationData.put("selected", defaultPaginationData != null ? defaultPaginationData.opt("selected") : null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Keys are the position the page's widget takes in widgets, so a page that
                        // produces no widget has its entry replaced by the next page's.
                        pagData.put(widgets.size(), customPaginationData != null ? customPaginationData : defaultPaginationData);
                    } else {
                        pagData.put(widgets.size(), defaultPaginationData);
                    }

                    if (currentWidget != null) {
                        widgets.add(currentWidget);
                    }
                }
            }
        }

        // Page indicators
        final int defaultItem = 0;
        // Dots are built only when a default "pagination" object exists; without it the row stays
        // empty.
        if (defaultPaginationData != null) {
            paginatorTopPosition = defaultPaginationData.optInt("top");
            paginatorBottomPosition = defaultPaginationData.optInt("bottom");
            pageIndicator.setData(defaultItem, pagData);
        }
        // Starts on the first page, and updateCurrentPage sets the arrows for it. When dots were
        // built, pageIndicator.setData has already selected dot 0, so updateSelectedPage changes
        // nothing.
        pagesViewPager.setCurrentItem(defaultItem);
        updateCurrentPage(defaultItem);

        // Sync page with widgets
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Derives mPageWidthRatio from the page's "size" w against m_SizeWidth, or against baseWidth
     * when m_SizeWidth is not positive. The factors of 10 cancel, so w 280 against 320 gives
     * 0.875. Once the ratio is positive, later pages are ignored.
     */
    private void handleCustonPageSize(JSONObject pageData) {
        if (!(mPageWidthRatio > 0) && pageData != null) {
            JSONObject sizeData = pageData.optJSONObject("size");
            if (sizeData != null) {
                mPageWidth = sizeData.optInt("w");
                if (mPageWidth != 0) {
                    float screenWidth = (m_SizeWidth > 0 ? (float) m_SizeWidth : (float)baseWidth) * 10.0f;
                    mPageWidth *= 10;
                    mPageWidthRatio = mPageWidth/screenWidth;

                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void update(ListViewAdapter.BaseDataType data) {
    }

    /**
     * Given to every child widget. "swiper_next" moves to the following page and does nothing on
     * the last one; every other action, a null one included, goes on to the listener passed to
     * setData.
     */
    protected ActionListener customActionListener = new ActionListener() {
        @Override
        public void onAction(Widget sender, WidgetAction action) {
            String actionName = action != null ? action.m_Name : "";
            if (actionName.equals("swiper_next")) {
                int nextIndex = pagesViewPager.getCurrentItem() + 1;
                if (nextIndex < pagerAdapter.getCount()) {
                    pagesViewPager.setCurrentItem(nextIndex);
                    updateCurrentPage(nextIndex);
                }
            } else if (actionListener != null) {
                actionListener.onAction(sender, action);
            }
        }
    };

    protected PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public float getPageWidth(int position) {
            // Returns a little under the ratio, e.g. 0.875 gives 0.87325.
            if (mPageWidthRatio > 0) {
                return (float)(mPageWidthRatio * 0.998);
            } else {
                return 1.0f;
            }
        }

        @Override
        public int getCount() {
            return widgets != null ? widgets.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored widget instance is both the page view and its key. Each time the pager
            // brings it back, it is activated and, when it is an image, refreshed;
            // instanciateWidget then lets subclasses adjust it before it is added. An out-of-range
            // position returns null.
            Widget widget = null;
            if (position >= 0 && position < widgets.size()) {
                widget = widgets.get(position);
                widget.activate();
                if (widget instanceof ImageWidget) {
                    ((ImageWidget)widget).update();
                }
                instanciateWidget(position, widget);

                container.addView(widget);
            }
            return widget;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the widget stays in widgets for the next instantiateItem.
            Widget widget = object != null ? (Widget)object : null;
            if (widget != null) {
                container.removeView(widget);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Works because instantiateItem returns the page view itself as its key.
            return view.equals(object);
        }
    };

    protected void updateCurrentPage(int currentPage) {
        pageIndicator.updateSelectedPage(currentPage);

        // With three pages, page 0 shows only the next arrow, page 1 shows both, and page 2 shows
        // only the previous one.
        boolean hasPrev = currentPage > 0 && currentPage < widgets.size();
        boolean hasNext = currentPage >= 0 && currentPage < widgets.size() -1;
        if (useNavIndicators) {
            prevIndicator.setVisibility(hasPrev ? VISIBLE : GONE);
            nextIndicator.setVisibility(hasNext ? VISIBLE : GONE);
        }
    }

    /**
     * Empty hook, called from instantiateItem, where subclasses can set up a page widget.
     */
    protected void instanciateWidget(int position, Widget widget) {}

    //
    // Pages ViewPager
    //
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateCurrentPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Lays the widget out again at each scroll state change, after onPageSelected may have
            // shown or hidden an arrow.
            doLayout();
        }
    };

    /**
     * A row of dot images, one per pagination entry; entry i is the dot for page i, and the
     * selected page shows its "selected" image.
     */
    private class SwiperPageIndicator extends BaseView {

        private ArrayList<Widget.ImageWidget> items;
        private Map<Integer, JSONObject> paginationData;
        private int selected;

        public SwiperPageIndicator(Context context) {
            super(context);
            items = new ArrayList<>();
            selected = -1;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is the sum of the item widths plus gutters of half the last item's width
            // between them, and height is the last item's height. Three 20 px dots give 60 + 2 ×
            // 10 = 80; with no items the size is 0 by 0.
            int requestedWidth = 0;
            int requestedHeight = 0;
            int gutter = 0;
            for (Widget.ImageWidget imageWidget : items) {
                imageWidget.measure(0,0);
                int itemW = imageWidget.getMeasuredWidth();
                int itemH = imageWidget.getMeasuredHeight();

                requestedWidth += itemW;
                requestedHeight = itemH;

                gutter = itemW / 2;
            }
            requestedWidth += (items.size()-1) * gutter;
            setMeasuredDimension(requestedWidth, requestedHeight);
        }

        @Override
        protected void doLayout(int containerWidth, int containerHeight) {
            int x = 0;
            int y = 0;
            JSONObject defaultData = null;
            if (paginationData != null) {
                defaultData = paginationData.get(selected);
            }
            for (Widget.ImageWidget imageWidget : items) {
                int itemW = imageWidget.getMeasuredWidth();
                int itemH = imageWidget.getMeasuredHeight();
                imageWidget.layout(x, y, x+itemW, y+itemH);

                // Each dot starts 1.5 of its width after the previous one, the same spacing that
                // onMeasure assumes.
                x += itemW / 2 + itemW;
            }
        }

        private void setData(int selectedPage, Map<Integer, JSONObject> paginationData) {
            // Removes any earlier dots, so repeated setData calls don't stack rows.
            clear();

            this.paginationData = paginationData;
            selected = selectedPage;

            Configs.Config config = Configs.getInstance().getConfig();
            String contextUrl = config != null ? config.getContentBaseUrl() : null;

            Set<Integer> indexes = paginationData.keySet();
            List<Integer> listIndexes = new ArrayList<>(indexes);
            Collections.sort(listIndexes);

            for (int i=0; i<listIndexes.size(); i++) {
                // Entries are read through the sorted keys, in order.
                JSONObject pData = paginationData.get(listIndexes.get(i));
                JSONObject normalData = pData.optJSONObject("normal");
                JSONObject selectedData =  pData.optJSONObject("selected");
                Widget.ImageWidget currentImage = new Widget.ImageWidget(getContext());
                addView(currentImage);
                items.add(currentImage);
                // Dots use a fixed 320 by 568 base size rather than the swiper's.
                currentImage.setData(i == selectedPage ? selectedData : normalData, contextUrl, 320, 568, SwiperWidget.this.actionListener);
                currentImage.update();
            }
        }

        private void clear() {
            selected = -1;
            for(Widget.ImageWidget imageWidget : items) {
                removeView(imageWidget);
            }
            items.clear();
        }

        private void updateSelectedPage(int page) {
            if (selected != page) {
                int oldSelected = selected;
                selected = page;
                int newSelected = selected;

                Configs.Config config = Configs.getInstance().getConfig();
                String contextUrl = config != null ? config.getContentBaseUrl() : null;

                if (paginationData != null) {
                    // Uses the page number as both the map key and the item index, and needs the
                    // previous selection to name an existing entry, as setData leaves it.
                    JSONObject oldSelPagData = paginationData.get(oldSelected).optJSONObject("normal");
                    Widget.ImageWidget oldW = items.get(oldSelected);
                    oldW.setData(oldSelPagData, contextUrl, 320, 568, SwiperWidget.this.actionListener);
                    oldW.update();

                    JSONObject newSelPagData = paginationData.get(newSelected).optJSONObject("selected");
                    Widget.ImageWidget newW = items.get(newSelected);
                    newW.setData(newSelPagData, contextUrl, 320, 568, SwiperWidget.this.actionListener);
                    newW.update();

                    // The new page's "hidden" flag hides the whole row; INVISIBLE keeps the row's
                    // space in the layout.
                    boolean hidden = paginationData.get(page).optBoolean("hidden", false);
                    setVisibility(hidden ? INVISIBLE : VISIBLE);
                }
                doLayout();
            }
        }
    }
}
