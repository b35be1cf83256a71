package com.cynetor.stadium.flavors.ui.gameday.cards;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.data.News;

/**
 * Class C02NewsCardView is the View of the News card.
 *
 */
public class C02NewsCardView extends CardContentPanel {
    /**
     * Set by refetchContent and cleared in didLoad or deactivate, so deactivate cancels only a
     * request that is still pending.
     */
    protected Http.JsonRequest	m_Request = null;
    /**
     * Latest parsed news list. Entry 0 drives both the image and the info popup, and null means
     * nothing has loaded yet.
     */
    protected News.List			m_News = null;

    protected ImageControl		m_ImageView;
	protected TextView			m_StatusView;
	protected ProgressBar		m_LoadProgress;
	
	public C02NewsCardView(Context context) {
		super(context, Card.Type.News);
		
        // Create the news image view.
        m_ImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

        // Create the status text view, shown if no news is found.
        m_StatusView = Utils.Label.create(this, "", 20, Color.BLACK, Font.Style.Book, Gravity.CENTER, true);

        // Create the download progress bar.
        m_LoadProgress = Utils.Progress.create(this, GONE);

		// make sure the info button sits on top
		infoButton.bringToFront();
	}

    /**
     * Factory method, creates an instance of the News card view.
     *
     * @param context       Application context.
     * @param sourceItem    Source data.
     *
     * @return A newly created C02NewsCardView object.
     */
    public static CardContentPanel createInstance(Context context, Object sourceItem) {
        return new C02NewsCardView(context);
    }

    @Override
    protected void layoutContent(int x, int y, int w, int h) {
        super.layoutContent(x, y, w, h);

        // calculate the offsets and size for the news image view.
        int marginX = Screen.ddpX(6);

        int imageX = x + marginX;
        // Inset by the margin on both sides and clamped at zero for narrow cards. For example, if
        // ddpX(6) gives 12 and w is 300, imageW is 276.
        int imageW = Math.max(w - (marginX * 2), 0);

        int marginY = Screen.ddpY(6);

        int imageY = y + marginY;
        int imageH = Math.max(h - (marginY * 2), 0);

        // calculate the offsets and size for the status text view.
        m_StatusView.measure(MeasureSpec.makeMeasureSpec(imageW * 4 / 5, MeasureSpec.AT_MOST), 0);

        // The label is measured with an AT_MOST width of four fifths of the image width and an
        // unspecified height, so long text wraps. Integer division applies: 276 gives 220.
        int labelW = m_StatusView.getMeasuredWidth();
        int labelH = m_StatusView.getMeasuredHeight();

        // Centres the label in the image box. A 276 box with a 200-wide label sits 38 past imageX.
        int labelX = imageX + (imageW - labelW) / 2;
        int labelY = imageY + (imageH - labelH) / 2;

        // layout the status and news image view.
        m_StatusView.layout(labelX, labelY, labelX + labelW, labelY + labelH);
        m_ImageView.layout(imageX, imageY, imageX + imageW, imageY + imageH);

        // margins around the download progress bar.
        marginX = Screen.ddpX(10);
        int progW = Math.max(imageW - (marginX * 2), 0);

        marginY = Screen.ddpY(10);
        int progH = Math.max((imageH - (marginY * 2)), 0);

        // calculate the offsets and size for the download progress bar.
        int descY = Math.round(progH * 0.33f);

        // Zero specs are UNSPECIFIED, so the progress bar reports its natural size.
        m_LoadProgress.measure(0, 0);

        labelW = m_LoadProgress.getMeasuredWidth();
        labelH = m_LoadProgress.getMeasuredHeight();

        labelX = imageX + marginX + (progW - labelW) / 2;
        // Centred horizontally in the inset area and vertically in its upper part, with descY (a
        // third) left below. A progH of 300 gives descY 99, centring in the top 201. The max runs
        // before the halving, so the offset is never negative.
        labelY = imageY + marginY + Math.max((progH - descY) - labelH, 0) / 2;

        // layout the download progress bar.
        m_LoadProgress.layout(labelX, labelY, labelX + labelW, labelY + labelH);
    }

    @Override
    public void activate() {
        super.activate();

        // if we have cached news data?
        if(News.getInstance() != null) {
            // then use that as our news list and update the UI.
            m_News = News.getInstance().getList();

            // Shows cached news at once on activation, before onCardDidShow fetches fresh data.
            updateContentList();
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // cancel any outstanding requests.
        if(m_Request != null) {
            // A cancelled Volley request never delivers its response, so didLoad does not run
            // after deactivate.
            m_Request.cancel();
            m_Request = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

		// refetch the content after coming back from background if the card is being shown.
		if (cardShown) { refetchContent(); }
    }

    @Override
    public void onPanelDidShow() {
        super.onPanelDidShow();
    }

	@Override
	public void onCardDidShow() {
		super.onCardDidShow();

		// fetch the content whenever the card is shown.
		refetchContent();
	}

	protected void refetchContent() {
            // grab the Environment URL and Auth provider.
            String esClusterHost = null;
            Environments.Environment env = Environments.getInstance().getEnvironment();
            if(env != null) {
                esClusterHost = env.getESClusterHost();
            }

            OAuth userAuth = User.getInstance().getUserAuthProvider();

            // The query is sent only when both the cluster host and the user auth exist. Otherwise
            // the current content stays.
            if(esClusterHost != null && userAuth != null) {
                // build the News query.
                String queryUrl = String.format("%snews_card/levis/_search?size=100&sort=updated_at:desc", esClusterHost);

                m_Request = new Http.JsonRequest(queryUrl, userAuth,
                        new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse response) {
                                didLoad(response);
                            }
                        }
                );

                // add the News query to the request queue.
                Requests.getInstance().getQueue().add(m_Request);
            }
	}

    /**
     * Response success method, handles the News response callback.
     *
     * @param response	News document query response.
     */
	protected void didLoad(Http.ObjectQueryResponse response) {
		// Cleared first so a later deactivate does not cancel a finished request.
		m_Request = null;
		
		// Any non-200 code leaves m_News and the UI as they were.
		if(response.getResponseCode() == 200) {
			m_News = News.List.fromJSON(response != null ? response.getObject() : null);
			
			updateContentList();
		}
	}

    /**
     * Update the News UI.
     */
    protected void updateContentList() {
        // assume we got nothing.
        News.NewsItem entry = null;

        // do we have no news list?
        if(m_News == null) {
            // update the UI letting them know of no news.
            m_StatusView.setText("Waiting for the first piece of news to be published");
            // The info button is hidden because the back view needs an entry.
            infoButton.setVisibility(View.GONE);
        } else {
            // clear the UI status text.
            m_StatusView.setText(null);

            // ok, grab the latest news entry.
            if(m_News.size() > 0) {
                // Only the first entry is shown. An empty list clears the status text but leaves
                // the image and info button unchanged.
                entry = m_News.get(0);
            }

            // did we find an entry?
            if(entry != null) {
                // update the News image view URL.
                m_ImageView.update(entry.getFrontImageUrl());

				boolean backContentAvailable = false;
				// The info button shows only when the back side has a non-empty title, subtitle or
				// content.
				if ((entry.getBackTitle() != null && entry.getBackTitle().length() > 0) ||
						(entry.getBackSubTitle() != null && entry.getBackSubTitle().length() > 0) ||
						(entry.getBackContent() != null && entry.getBackContent().length() > 0)) {
					backContentAvailable = true;
				}

				int playButtonVisibility = backContentAvailable ? View.VISIBLE : View.GONE;
				infoButton.setVisibility(playButtonVisibility);
			}
        }
    }

	/**
	 * Method called when info button is clicked.
	 */
	@Override
	protected void didInfo() {
		// grab the current Environment.
		Environments.Environment environment = Environments.getInstance().getEnvironment();
		if (environment != null) {
			String environmentName = environment.getName();
			// The popup needs a named environment and a non-empty list. Otherwise the click does
			// nothing.
			if (environmentName != null && m_News != null) {
				// ok, grab the latest news entry.
				News.NewsItem entry = null;
				if(m_News.size() > 0) {
					entry = m_News.get(0);
				}

				if (entry != null) {
					m_ContentStack.showPopupPanel(new C02NewsBackView(getContext(), entry));
				}
			}
		}
	}
}
