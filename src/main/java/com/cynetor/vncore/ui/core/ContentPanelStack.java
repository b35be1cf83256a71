/*
 * Keeps a stack of content panels, with the root at index 0 and the visible panel on top, plus at
 * most one popup panel drawn above them, and drives the transitions between them. push and pop lay
 * out and attach the view and fire the panel and Listener callbacks. They then either finish at
 * once or start a translate or fade animation whose listener calls finishPushAnimation or
 * finishPopAnimation when it ends. The m_Animating flag is set when an animation starts and
 * cleared by those listeners, and while it is set push, pop, popTo, pushAfter and the popup
 * methods ignore calls. Pause, resume, low-memory, configuration, activity-result, orientation and
 * layout calls are forwarded to every stacked panel and then the popup, and key and back events
 * reach the popup first.
 */
package com.cynetor.vncore.ui.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.cynetor.vncore.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentPanelStack extends ContentPanel
{
    /**
     * Integer constants that select the transition; push and pop act on Translate and Fade, and
     * init treats any value other than Fade as an immediate replacement.
     */
    public static class AnimationType
    {
        public static final int Unknown = 0;
        public static final int Translate = 1;
        public static final int Fade = 2;
    }
    
    /**
     * Receives the stack's notifications: doAction is relayed from this stack's doAction, the push
     * and pop callbacks bracket each stack change, and the popup callbacks fire when a popup is
     * attached or detached, before any fade runs.
     */
    public interface Listener
    {
        void doAction(String action, Object param);
        void willPushPanel(ContentPanel panel);
        void didPushPanel(ContentPanel panel);
        void willPopPanel(ContentPanel panel);
        void didPopPanel(ContentPanel panel);
        void didShowPopupPanel(ContentPanel panel);
        void didHidePopupPanel(ContentPanel panel);
    }
    
    public static final String BackAction = "back";
    public static final String MenuAction = "menu";
    
    /**
     * True from the start of a push, pop, popTo, init fade or popup fade until that transition's
     * end listener clears it; while it is true the guarded stack and popup operations return
     * without doing anything.
     */
    protected boolean                               m_Animating = false;
    /**
     * Stacked panels, root first and top last. Being copy-on-write, the for-each loops here
     * iterate a snapshot even if a callback changes the list. A pushed panel joins only in
     * finishPushAnimation, while a popped one leaves before its animation starts.
     */
    protected CopyOnWriteArrayList<ContentPanel>    m_PanelList = new CopyOnWriteArrayList<ContentPanel>();
    /**
     * Panel shown above the stack, or null; it gets key and back input first and is laid out over
     * the whole area like the stacked panels.
     */
    protected ContentPanel                          m_PopupPanel = null;
    protected Listener                              m_Listener = null;
    /**
     * Duration in milliseconds of the push, pop, popTo and popup animations; the pushAfter fade
     * lasts 1.5 times this, which is 750 ms at the default, while the init fade uses a fixed 500.
     */
    public int                                      contentAnimationTimeout = 500;
	
    public ContentPanelStack(Context context)
    {
        super(context);
        setBackgroundColor(0xFFE2E4E5);
    }
    
    public ContentPanelStack(Context context, Listener listener)
    {
        this(context);
        setListener(listener);
    }
    
    /**
     * postInit only acts if activated() is true, so the root installed here is attached and
     * activated either now or later by activate.
     */
    public ContentPanelStack(Context context, ContentPanel panel)
    {
        this(context);
        init(panel);
    }
    
    public ContentPanelStack(Context context, ContentPanel panel, Listener listener)
    {
        this(context);
        init(panel);
        setListener(listener);
    }
    
    /**
     * postInit does nothing unless activated() is true at that point, so running it over every
     * listed panel here gives panels installed through init before activation their attach,
     * activate and push callbacks.
     */
    @Override
    public void activate()
    {
        super.activate();
        postInit();
    }
    
    @Override
    public void deactivate()
    {
        super.deactivate();
    }
    
    /**
     * Every stacked panel and the popup get the full w by h frame at the origin; covered panels
     * are hidden with GONE rather than moved, so they all share the same bounds.
     */
    @Override
    protected void doLayout(int w, int h)
    {
        super.doLayout(w, h);
        
        int x = 0;
        int y = 0;
        int width = w;
        int height = h;
        
        for (ContentPanel panel : m_PanelList)
        {
            panel.layout(x, y, x + width, y + height);
        }
        
        if (m_PopupPanel != null)
        {
            m_PopupPanel.layout(x, y, x + width, y + height);
        }
    }

    /**
     * Passes the inherited m_Orientation value down to each stacked panel and then to the popup,
     * after the base class has handled the change.
     */
    @Override
    public void onOrientationChanged()
    {
        super.onOrientationChanged();
        
        for (ContentPanel panel : m_PanelList)
        {
            panel.setOrientation(m_Orientation);
        }
        
        if (m_PopupPanel != null)
        {
            m_PopupPanel.setOrientation(m_Orientation);
        }
    }
    
    /**
     * Same forwarding order as the other lifecycle hooks below: base class first, then the stacked
     * panels from root to top, then the popup.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        for (ContentPanel panel : m_PanelList)
        {
            panel.onPause();
        }
        
        if (m_PopupPanel != null)
        {
            m_PopupPanel.onPause();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        for (ContentPanel panel : m_PanelList)
        {
            panel.onResume();
        }
        
        if (m_PopupPanel != null)
        {
            m_PopupPanel.onResume();
        }
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        
        for (ContentPanel panel : m_PanelList)
        {
            panel.onLowMemory();
        }
        
        if (m_PopupPanel != null)
        {
            m_PopupPanel.onLowMemory();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfiguration)
    {
        super.onConfigurationChanged(newConfiguration);
        
        for (ContentPanel panel : m_PanelList)
        {
            panel.onConfigurationChanged(newConfiguration);
        }
        
        if (m_PopupPanel != null)
        {
            m_PopupPanel.onConfigurationChanged(newConfiguration);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        for (ContentPanel panel : m_PanelList)
        {
            panel.onActivityResult(requestCode, resultCode, data);
        }
        
        if (m_PopupPanel != null)
        {
            m_PopupPanel.onActivityResult(requestCode, resultCode, data);
        }
    }
    
	/**
	 * The popup gets the key first. Only if it does not consume the key are the stacked panels
	 * asked, starting from the root at index 0 and including panels hidden under the top, and the
	 * first to return true ends the search. With no consumer the result is false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        boolean result = false;
        
        if (m_PopupPanel != null && m_PopupPanel.onKeyDown(keyCode, event))
        {
            result = true;
        }
        else
        {
            for (ContentPanel panel : m_PanelList)
            {
                if (panel.onKeyDown(keyCode, event))
                {
                    result = true;
                    break;
                }
            }
        }
		
		return result;
	}
    
    /**
     * With a popup open the press is always consumed: the popup may handle it itself, and
     * otherwise it is closed. Without a popup the top panel decides first; if it declines and at
     * least two panels are stacked, the top is popped with the default slide. The result is true
     * even when pop ignores the call because an animation is running. A lone root that declines
     * leaves the result false.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean result = false;
        
        if (m_PopupPanel != null)
        {
            result = true;
            
            if (!m_PopupPanel.onBackPressed())
            {
                closePopupPanel();
            }
        }
        else
        {
            int cnt = getPanelCount();
            
            if (0 < cnt && m_PanelList.get(cnt - 1).onBackPressed())
            {
                result = true;
            }
            else if (1 < cnt)
            {
                pop();
                result = true;
            }
        }
        
        return result;
    }
    
	/**
	 * Relays the action unchanged to the listener; with no listener set it is dropped.
	 */
	@Override
	public void doAction(String type, Object object)
	{
        if (m_Listener != null)
        {
            m_Listener.doAction(type, object);
        }
	}
    
    /**
     * Returns null on an empty stack, as getTopPanel does; during a push animation the top is
     * still the covered panel, because the new one is appended only when the push finishes.
     */
    public ContentPanel getRootPanel()
    {
        return (0 < m_PanelList.size()) ? m_PanelList.get(0) : null;
    }
    
    public ContentPanel getTopPanel()
    {
        return (0 < m_PanelList.size()) ? m_PanelList.get(m_PanelList.size() - 1) : null;
    }
    
    public ContentPanel getPopupPanel()
    {
        return m_PopupPanel;
    }
    
    /**
     * Returns the panel directly below the given one; the root yields null, and a panel that is
     * not stacked gives index -1, so getPanel(-2) also returns null.
     */
    public ContentPanel getParentPanel(ContentPanel panel)
    {
        int index = getPanelIndex(panel);
        
        return getPanel(index - 1);
    }
    
    public int getPanelCount()
    {
        return m_PanelList.size();
    }
    
    /**
     * Out-of-range indices, negatives included, yield null rather than throwing.
     */
    public ContentPanel getPanel(int index)
    {
        return (0 <= index && index < m_PanelList.size()) ? m_PanelList.get(index) : null;
    }
    
    public boolean isEmpty()
    {
        return (m_PanelList.size() == 0);
    }
    
    /**
     * Matches by reference, not equals, and returns the first position found, or -1 when the panel
     * is not stacked.
     */
    public int getPanelIndex(ContentPanel panel)
    {
        int index = -1;
        
        for (int i = 0, count = m_PanelList.size(); i < count; ++i)
        {
            if (m_PanelList.get(i) == panel)
            {
                index = i;
                break;
            }
        }
        
        return index;
    }
    
    public boolean animating()
    {
        return m_Animating;
    }
    
    public Listener getListener()
    {
        return m_Listener;
    }
    
    public void setListener(Listener listener)
    {
        m_Listener = listener;
    }
    
    /**
     * Installs the panel as the only one without animation, discarding the current stack through
     * clear.
     */
    public void init(ContentPanel panel)
    {
        init(panel, AnimationType.Unknown);
    }
    
    public void init(ContentPanel panel, int animType)
    {
        // The fade runs only when nothing is animating and there is a top panel different from the
        // new one; otherwise the call does nothing. The list is reduced to the new panel
        // immediately, while the old top stays attached until HidePanelAnimatorListener tears it
        // down at the end of its fade.
        if ( animType == AnimationType.Fade ) {
            if (!m_Animating) {
                final ContentPanel hPanel = getTopPanel();
                final ContentPanel showPanel = panel;
                if (hPanel != null && hPanel != panel)
                {
                    m_PanelList.clear();
                    m_PanelList.add(showPanel);
                    showPanel.layout(0, 0, getWidth(), getHeight());
                    // A view can have only one parent and addView throws if it already has one, so
                    // the panel is detached from any earlier parent first.
                    final ViewParent showPanelParent = showPanel.getParent();
                    if (showPanelParent != null) {
                        ((ViewGroup) showPanelParent).removeView(showPanel);
                    }
                    addView(panel);
                    postInit(showPanel);
                    showPanel.setAlpha(0);
                    showPanel.setVisibility(VISIBLE);
                    // The flag blocks other operations until HidePanelAnimatorListener clears it;
                    // unlike push and pop, this path does not call enableUI.
                    m_Animating = true;
                    // The listener is cleared because a view's animate() returns the same animator
                    // each time, so a listener left by an earlier fade on this panel would fire
                    // again.
                    showPanel.animate().alpha(1.0f).setDuration(500).setListener(null);
                    hPanel.animate().alpha(0f).setDuration(500)
                            .setListener(new HidePanelAnimatorListener(hPanel));
                }
            }
        } else {
            // clear pops and deactivates every existing panel and the popup and removes all views
            // before the new root is added at full size.
            clear();
            m_PanelList.add(panel);
            panel.layout(0, 0, getWidth(), getHeight());
            addView(panel);
            postInit(panel);
        }
    }
    
    /**
     * Attaches and activates the panel and runs its push callbacks, but only while the stack is
     * activated; before that it does nothing, and activate calls it again for every panel.
     */
    protected void postInit(ContentPanel panel)
    {
        if (activated())
        {
            panel.m_ContentStack = this;
            panel.activate();
            panel.onPanelWillPush();
            panel.onPanelDidPush();
            
            if (m_Listener != null)
            {
                m_Listener.didPushPanel(panel);
            }
            
            panel.invalidate();
        }
    }
    
    protected void postInit()
    {
        for (ContentPanel panel : m_PanelList)
        {
            postInit(panel);
        }
    }
    
    /**
     * Tears everything down without animation. The popup goes first, then the stacked panels from
     * top to root, each with the same pop callbacks a normal pop sends to it and to the panel
     * beneath, before being deactivated and detached. The listener's didPopPanel runs for each
     * stacked panel, but willPopPanel and didHidePopupPanel are not called. removeAllViews at the
     * end drops every child view, popup included.
     */
    public void clear()
    {
        if (m_PopupPanel != null)
        {
            m_PopupPanel.onPanelWillPopOut();
            m_PopupPanel.onPanelDidPopOut();
            m_PopupPanel.deactivate();
            m_PopupPanel = null;
        }
        
        for (int i = m_PanelList.size() - 1; 0 <= i; --i)
        {
            ContentPanel panel = m_PanelList.get(i);
            ContentPanel prevPanel = (0 < i) ? m_PanelList.get(i - 1) : null;
            
            panel.onPanelWillPop();
            
            if (m_Listener != null)
            {
                m_Listener.didPopPanel(panel);
            }
            
            if (prevPanel != null)
            {
                prevPanel.onPanelWillPop(panel);
            }
            
            panel.onPanelDidPop();
            
            if (prevPanel != null)
            {
                prevPanel.onPanelDidPop(panel);
            }
            
            panel.deactivate();
            panel.m_ContentStack = null;
        }
        
        m_PanelList.clear();
        removeAllViews();
    }
    
    public void push(ContentPanel panel)
    {
        push(panel, true);
    }
    
    public void push(ContentPanel panel, boolean animated)
    {
        push(panel, animated, AnimationType.Translate);
    }
    
    /**
     * Ignored unless the stack is activated and idle. The new view is added and activated at once,
     * and the current top receives onPanelWillPush. The panel joins m_PanelList only in
     * finishPushAnimation, reached directly or from the animation listener. Exceptions are printed
     * and not rethrown.
     */
    public void push(ContentPanel panel, boolean animated, int animType)
    {
        if (activated() && !animating())
        {
            try
            {
                if (m_Listener != null)
                {
                    m_Listener.willPushPanel(panel);
                }
                
                // A translated panel starts just off the right edge
                int startX = 0;
                int startY = 0;
                int width = getWidth();
                int height = getHeight();
                
                if (animType == AnimationType.Translate)
                {
                    startX = width;
                }
                // With a 1080-pixel-wide stack, a Translate push places the panel at x 1080 to
                // 2160, while a Fade push places it at 0 to 1080 and processPushAnimation then
                // sets its alpha to 0.
                panel.layout(startX, startY, startX + width, startY + height);
                
                addView(panel);
                
                panel.m_ContentStack = this;
                panel.activate();
                
                // Read before the push finishes, so this is still the panel that is about to be
                // covered.
                ContentPanel tPanel = getTopPanel();
                if (tPanel != null)
                {
                    tPanel.onPanelWillPush(panel);
                }
                panel.onPanelWillPush();
                
                if (animated)
                {
                    processPushAnimation(panel, tPanel, animType);
                }
                else
                {
                    finishPushAnimation(panel);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sets the busy flag and disables input; both are undone by the end listener. The slide moves
     * the panel by minus one parent width from its offscreen layout, so at 1080 pixels it travels
     * from x 1080 to 0, and fill-after holds it there until finishPushAnimation lays it out at the
     * origin.
     */
    private void processPushAnimation(ContentPanel showPanel, final ContentPanel hPanel, final int animType) {
        m_Animating = true;
        enableUI(false);
        if (animType == AnimationType.Translate) {
            Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, -1f, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
            animation.setDuration(contentAnimationTimeout);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setFillAfter(true);
            animation.setAnimationListener(new PanelTranslateAnimationListener(showPanel, true));
            showPanel.startAnimation(animation);
        } else if (animType == AnimationType.Fade) {
            showPanel.setAlpha(0);
            showPanel.setVisibility(VISIBLE);
            showPanel.animate().alpha(1.0f).setDuration(contentAnimationTimeout).setListener(new PanelAlphaAnimationListener(showPanel, true));
            hPanel.animate().alpha(0f).setDuration(contentAnimationTimeout).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    hPanel.setAlpha(1f);
                }
            });
        }
    }
    
	/**
	 * Completes a push. getTopPanel still returns the covered panel here because the new one is
	 * appended only now. After the did-push callbacks the covered panel is set GONE and the new
	 * panel is moved to the origin, replacing the offscreen layout made by push.
	 */
	protected void finishPushAnimation(ContentPanel panel)
    {
        ContentPanel prevPanel = getTopPanel();
        
        m_PanelList.add(panel);
        
        if (prevPanel != null)
        {
            prevPanel.onPanelDidPush(panel);
        }
        
        if (m_Listener != null) 
        {
            m_Listener.didPushPanel(panel);
        }
        
        panel.onPanelDidPush();
        
        if (prevPanel != null)
        {
            prevPanel.setVisibility(GONE);
        }
        
        panel.layout(0, 0, getWidth(), getHeight());
        panel.invalidate();
    }
    
    public void pop()
    {
        pop(true);
    }
    
    public void pop(boolean animated)
    {
        pop(animated, AnimationType.Translate);
    }
    
    /**
     * Does nothing unless the stack is activated and idle and at least two panels are stacked, so
     * the root cannot be popped this way. The top leaves m_PanelList and is deactivated before any
     * animation, and the panel below is made visible at once; the view itself is removed later in
     * finishPopAnimation.
     */
    public void pop(boolean animated, int animType)
    {
        if (activated() && !animating())
        {
            int cnt = m_PanelList.size();
            
            if (1 < cnt)
            {
                ContentPanel panel = m_PanelList.get(cnt - 1);
                
                if (m_Listener != null)
                {
                    m_Listener.willPopPanel(panel);
                }
                
                // Removed before getTopPanel is called, so prevPanel below is the panel being
                // uncovered.
                m_PanelList.remove(cnt - 1);
                
                panel.onPanelWillPop();
                
                ContentPanel prevPanel = getTopPanel();
                
                if (prevPanel != null)
                {
                    prevPanel.onPanelWillPop(panel);
                    
                    prevPanel.setVisibility(VISIBLE);
                }
                
                panel.deactivate();
                panel.m_ContentStack = null;
                
                if (animated)
                {
                    processPopAnimation(prevPanel, panel, animType);
                }
                else
                {
                    finishPopAnimation(panel);
                }
            }
        }
    }
    
    /**
     * The translate slides the leaving panel from 0 to plus one parent width, off the right edge,
     * while the uncovered panel is already visible underneath. Fade instead crosses the two
     * alphas, and the listener on the leaving panel finishes the pop.
     */
    private void processPopAnimation(ContentPanel showPanel, final ContentPanel hPanel, final int animType) {
        m_Animating = true;
        enableUI(false);
        if (animType == AnimationType.Translate)
        {
            Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
            animation.setDuration(contentAnimationTimeout);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setFillAfter(true);
            animation.setAnimationListener(new PanelTranslateAnimationListener(hPanel, false));
            hPanel.startAnimation(animation);
        } else if (animType == AnimationType.Fade) {
            // Show previous panel
            showPanel.setAlpha(0);
            showPanel.setVisibility(VISIBLE);
            // A view's animate() returns the same animator each time, so the listener is cleared
            // to stop one left by an earlier fade on this panel from firing again.
            showPanel.animate().alpha(1.0f).setDuration(contentAnimationTimeout).setListener(null);
            hPanel.animate().alpha(0f).setDuration(contentAnimationTimeout).setListener(new PanelAlphaAnimationListener(hPanel, false));
        }
    }
    
	/**
	 * Completes a pop after the panel has left the list, so getTopPanel now returns the panel it
	 * uncovered, which gets onPanelDidPop with the leaving panel. The view is removed before the
	 * listener hears didPopPanel.
	 */
	protected void finishPopAnimation(ContentPanel panel)
    {
        ContentPanel prevPanel = getTopPanel();
        
        panel.onPanelDidPop();
        
        if (prevPanel != null)
        {
            prevPanel.onPanelDidPop(panel);
        }
        
        removeView(panel);
        
        if (m_Listener != null)
        {
            m_Listener.didPopPanel(panel);
        }
    }
    
    public void popRoot()
    {
        popRoot(true);
    }
    
    public void popRoot(boolean animated)
    {
        popTo(-1, animated);
    }
    
    public void pop(ContentPanel panel)
    {
        pop(panel, true);
    }
    
    /**
     * Pops the given panel and everything above it by popping to the index just below it; a panel
     * that is not stacked is ignored, and the root gives popTo index -1, which popTo rejects.
     */
    public void pop(ContentPanel panel, boolean animated)
    {
        int index = getPanelIndex(panel);
        
        if (0 <= index)
        {
            popTo(index - 1, animated);
        }
    }
    
    public void popToRoot()
    {
        popToRoot(true);
    }
    
    public void popToRoot(boolean animated)
    {
        popTo(0, animated);
    }
    
    public void popTo(ContentPanel panel)
    {
        popTo(panel, true);
    }
    
    public void popTo(ContentPanel panel, boolean animated)
    {
        int index = getPanelIndex(panel);
        
        popTo(index, animated);
    }
    
    /**
     * Pops every panel above the given index so that it becomes the top, with only the current top
     * animated. Indices outside the list, or equal to the top index, do nothing. With four panels
     * and index 1, the loop removes index 3, whose completion is deferred, then index 2, which is
     * finished and removed at once; prevPanel ends up as index 1 and is made visible.
     */
    public void popTo(int index, boolean animated)
    {
        if (activated() && !animating())
        {
            int i, cnt = m_PanelList.size();
            
            if (cnt <= index || index < 0)
            {
                return;
            }
            
            ContentPanel panel = (0 <= index && index < cnt) ? m_PanelList.get(index) : null;
            
            if (panel == null || cnt - 1 <= index)
            {
                return;
            }
            
            ContentPanel prevPanel = null;
            // Kept aside because the loop reuses panel; the old top is the only panel that slides
            // out.
            ContentPanel topPanel = m_PanelList.get(cnt - 1);
            
            for (i = cnt - 1; index < i; --i)
            {
                panel = m_PanelList.get(i);
                
                if (m_Listener != null)
                {
                    m_Listener.willPopPanel(panel);
                }
                
                m_PanelList.remove(i);
                
                panel.onPanelWillPop();
                
                prevPanel = (0 < i) ? m_PanelList.get(i - 1) : null;
                
                if (prevPanel != null)
                {
                    prevPanel.onPanelWillPop(panel);
                    
                }
                
                panel.deactivate();
                panel.m_ContentStack = null;
                
                // Panels below the old top were hidden, so they are finished and removed right
                // away; the old top is finished by finishPopAnimation, either directly or after
                // its slide.
                if (i < cnt - 1)
                {
                    panel.onPanelDidPop();
                    
                    if (prevPanel != null)
                    {
                        prevPanel.onPanelDidPop(panel);
                    }
                    
                    removeView(panel);
                    
                    if (m_Listener != null)
                    {
                        m_Listener.didPopPanel(panel);
                    }
                }
            }
            
            panel = topPanel;
            
            // The loop always ends with i equal to index plus 1, which is at least 1, so prevPanel
            // is the panel at index and is not null here.
            prevPanel.setVisibility(VISIBLE);
            
            if (animated)
            {
                m_Animating = true;
                
                enableUI(false);

                // Same off-right slide as pop, but without fill-after.
                Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
                animation.setDuration(contentAnimationTimeout);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setAnimationListener(new PanelTranslateAnimationListener(panel, false));
                panel.startAnimation(animation);
            }
            else
            {
                finishPopAnimation(panel);
            }
        }
    }
    
    public void pushBefore(ContentPanel pPanel, ContentPanel bPanel)
    {
        pushBefore(pPanel, bPanel, true);
    }
    
    /**
     * Replaces bPanel and everything above it with pPanel by pushing after the panel below it. If
     * bPanel is not stacked, the index becomes -2, which the pushAfter range check rejects, so
     * pPanel is simply pushed on top.
     */
    public void pushBefore(ContentPanel pPanel, ContentPanel bPanel, boolean animated)
    {
        int index = getPanelIndex(bPanel);
        
        pushAfter(pPanel, index - 1, animated);
    }
    
    public void pushAfter(ContentPanel pPanel, ContentPanel tPanel)
    {
        pushAfter(pPanel, tPanel, true);
    }
    
    /**
     * If tPanel is not stacked the index is -1, which pushAfter treats as removing every panel
     * before the push.
     */
    public void pushAfter(ContentPanel pPanel, ContentPanel tPanel, boolean animated)
    {
        int index = getPanelIndex(tPanel);
        
        pushAfter(pPanel, index, animated);
    }
    
    public void pushAfter(ContentPanel pPanel, int index)
    {
        pushAfter(pPanel, index, true);
    }
    
    /**
     * Drops every panel above index, from the top down, and then pushes pPanel with the default
     * translate push. Index -1 empties the stack, and an index outside -1 to count minus 2 skips
     * the removal and only pushes. Removed panels get the panel pop callbacks but no Listener
     * calls.
     */
    public void pushAfter(ContentPanel pPanel, int index, boolean animated)
    {
        if (activated() && !animating())
        {
            int i, cnt = m_PanelList.size();
            
            if (-1 <= index && index < cnt - 1)
            {
                ContentPanel panel = null;
                ContentPanel prevPanel = null;
                
                for (i = cnt - 1; index < i; --i)
                {
                    panel = m_PanelList.get(i);
                    
                    m_PanelList.remove(i);
                    
                    panel.onPanelWillPop();

                    prevPanel = (0 < i) ? m_PanelList.get(i - 1) : null;

                    if (prevPanel != null)
                    {
                        prevPanel.onPanelWillPop(panel);
                    }

                    panel.deactivate();
                    panel.m_ContentStack = null;
                    panel.onPanelDidPop();

                    if (prevPanel != null)
                    {
                        prevPanel.onPanelDidPop(panel);
                    }

                    // Only the last panel removed, the one directly above index, can fade; all the
                    // others, or every one when not animated, are removed at once. With five
                    // panels and index 1, indices 4 and 3 are removed immediately and index 2
                    // fades out over 1.5 times contentAnimationTimeout.
                    if (index < i - 1 || !animated)
                    {
                        removeView(panel);
                    }
                    else
                    {
                        // It may have been GONE under the panels above it, so it is made visible
                        // for the fade. This fade does not set m_Animating, so the push that
                        // follows is not blocked.
                        panel.setVisibility(VISIBLE);
                        
                        Animation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration((contentAnimationTimeout * 3) / 2);
                        animation.setInterpolator(new AccelerateInterpolator());
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new PanelFadeAnimationListener(panel));
                        
                        panel.startAnimation(animation);
                    }
                }
            }
            
            push(pPanel, animated);
        }
    }
    
    /**
     * Swaps the popup for panel, or removes it when panel is null, and ignores the call when the
     * stack is not activated or is animating. When one popup replaces another, the old one is
     * finished and removed at once and only the new one fades in. When closing, the old popup
     * fades out and PopupFadeAnimationListener removes it. With no old popup and a null panel
     * nothing happens.
     */
    @Override
    public void showPopupPanel(ContentPanel panel)
    {
        if (activated() && !animating())
        {
            ContentPanel anPanel = null;
            boolean anPanelVisibility = false;
            ContentPanel prevPopupPanel = m_PopupPanel;

            // Assigned before the old popup is handled, so the branch below can tell a replacement
            // from a close.
            m_PopupPanel = panel;
            
            if (prevPopupPanel != null)
            {
                prevPopupPanel.onPanelWillPopOut();
                
                if (m_Listener != null)
                {
                    m_Listener.didHidePopupPanel(prevPopupPanel);
                }
                
                prevPopupPanel.deactivate();
                prevPopupPanel.m_ContentStack = null;
                
                if (m_PopupPanel != null)
                {
                    finishPopOutAnimation(prevPopupPanel);
                }
                else
                {
                    anPanel = prevPopupPanel;
                    anPanelVisibility = false;
                }
            }
            
            if (m_PopupPanel != null)
            {
                addView(m_PopupPanel);
                m_PopupPanel.m_ContentStack = this;
                m_PopupPanel.activate();
                m_PopupPanel.onPanelWillPopUp();
                
                if (m_Listener != null)
                {
                    m_Listener.didShowPopupPanel(m_PopupPanel);
                }
                
                doLayout();
                
                anPanel = m_PopupPanel;
                anPanelVisibility = true;
            }
            
            // Exactly one panel fades, in from alpha 0 when showing or out to 0 when closing, and
            // input stays disabled until the listener finishes.
            if (anPanel != null)
            {
                m_Animating = true;
                
                enableUI(false);

                Animation animation = null;
                
                if (anPanelVisibility)
                {
                    animation = new AlphaAnimation(0.0f, 1.0f);
                }
                else
                {
                    animation = new AlphaAnimation(1.0f, 0.0f);
                }
                
                animation.setDuration(contentAnimationTimeout);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setAnimationListener(new PopupFadeAnimationListener(anPanel, anPanelVisibility));
                
                anPanel.startAnimation(animation);
            }
        }
    }
    
    @Override
    public void closePopupPanel()
    {
        showPopupPanel(null);
    }
    
    /**
     * Swaps popups without animation, and only when a popup is already shown and panel is not
     * null. The old popup goes through its whole pop-out sequence and is removed before the new
     * one is attached and told it has popped up.
     */
    @Override
	public void replacePopupPanel(ContentPanel panel)
    {
        if (activated() && !animating() && m_PopupPanel != null && panel != null)
        {
            m_PopupPanel.onPanelWillPopOut();
            
            if (m_Listener != null)
            {
                m_Listener.didHidePopupPanel(m_PopupPanel);
            }
            
            m_PopupPanel.deactivate();
            m_PopupPanel.m_ContentStack = null;
            m_PopupPanel.onPanelDidPopOut();
            removeView(m_PopupPanel);
            
            m_PopupPanel = panel;
            
            if (m_PopupPanel != null)
            {
                addView(m_PopupPanel);
                m_PopupPanel.m_ContentStack = this;
                m_PopupPanel.activate();
                m_PopupPanel.onPanelWillPopUp();
                
                if (m_Listener != null)
                {
                    m_Listener.didShowPopupPanel(m_PopupPanel);
                }
                
                doLayout();
                
                finishPopUpAnimation(m_PopupPanel);
            }
        }
    }
    
    /**
     * Shared by the immediate and animated hide paths: the did-pop-out callback runs before the
     * view leaves the hierarchy.
     */
    protected void finishPopOutAnimation(ContentPanel panel)
    {
        panel.onPanelDidPopOut();
        removeView(panel);
    }
    
    protected void finishPopUpAnimation(ContentPanel panel)
    {
        panel.onPanelDidPopUp();
    }
    
    /**
     * Ends a popup fade. Completion is handed from the animation callback to a one-shot Timer and
     * back to the UI thread, and there the busy flag is cleared, input is re-enabled and the
     * pop-up or pop-out completion runs.
     */
    protected class PopupFadeAnimationListener implements Animation.AnimationListener
    {
        protected ContentPanel m_Panel = null;
        protected boolean m_Show = false;
        /**
         * Created on the first end callback; once it exists, a second callback cannot schedule
         * another completion.
         */
        protected Timer m_EndTimer = null;
        
        public PopupFadeAnimationListener(ContentPanel panel, boolean show)
        {
            m_Panel = panel;
            m_Show = show;
        }
        
        public void onAnimationStart(Animation animation)
        {            
        }

        public void onAnimationRepeat(Animation animation)
        {   
        }

        public void onAnimationEnd(Animation animation)
        {
            // The task runs on the Timer's thread after 1 ms and passes finishAnimation to
            // Utils.Thread.runOnUiThread with this stack; the timer then cancels itself so its
            // thread ends.
            if (m_EndTimer == null)
            {
                m_EndTimer = new Timer();
                m_EndTimer.schedule(new TimerTask() {

                    @Override
                    public void run()
                    {
                        Utils.Thread.runOnUiThread(ContentPanelStack.this, new Runnable() {

                            public void run()
                            {
                                finishAnimation();
                            }
                        });
                        m_EndTimer.cancel();
                    }
                }, 1);
            }
        }
        
        /**
         * clearAnimation drops the finished Animation from the view. Completion runs only if
         * m_Animating is still set, and m_Panel is nulled so a second call does nothing.
         */
        protected void finishAnimation()
        {
            if (m_Panel != null)
            {
                m_Panel.clearAnimation();

                if (m_Animating)
                {
                    m_Animating = false;

                    enableUI(true);

                    if (m_Show)
                    {
                        finishPopUpAnimation(m_Panel);
                    }
                    else
                    {
                        finishPopOutAnimation(m_Panel);
                    }
                }

                m_Panel = null;
            }
        }
    }
    
    /**
     * Used only for the panel faded out by pushAfter. At the end it removes the view through the
     * same timer and UI-thread hop, and it leaves m_Animating and input alone because that fade
     * never set them.
     */
    protected class PanelFadeAnimationListener implements Animation.AnimationListener
    {
        protected ContentPanel m_Panel = null;
        protected Timer m_EndTimer = null;
        
        public PanelFadeAnimationListener(ContentPanel panel)
        {
            m_Panel = panel;
        }
        
        public void onAnimationStart(Animation animation)
        {            
        }

        public void onAnimationRepeat(Animation animation)
        {   
        }

        public void onAnimationEnd(Animation animation)
        {
            if (m_EndTimer == null)
            {
                m_EndTimer = new Timer();
                m_EndTimer.schedule(new TimerTask() {

                    @Override
                    public void run()
                    {
                        Utils.Thread.runOnUiThread(ContentPanelStack.this, new Runnable() {

                            public void run()
                            {
                                finishAnimation();
                            }
                        });
                        m_EndTimer.cancel();
                    }
                }, 1);
            }
        }
        
        protected void finishAnimation()
        {
            if (m_Panel != null)
            {
                removeView(m_Panel);
                m_Panel = null;
            }
        }
    }
    
    /**
     * Finishes a translate push or pop after the same 1 ms timer and UI-thread hop, running
     * finishPushAnimation when m_Show is true and finishPopAnimation otherwise.
     */
    private class PanelTranslateAnimationListener implements Animation.AnimationListener
    {
        protected ContentPanel m_Panel = null;
        protected boolean m_Show = false;
        protected Timer m_EndTimer = null;
        
        public PanelTranslateAnimationListener(ContentPanel panel, boolean show)
        {
            m_Panel = panel;
            m_Show = show;
        }
        
        public void onAnimationStart(Animation animation)
        {
        }

        public void onAnimationRepeat(Animation animation)
        {   
        }

        public void onAnimationEnd(Animation animation)
        {
            if (m_EndTimer == null)
            {
                m_EndTimer = new Timer();
                m_EndTimer.schedule(new TimerTask() {

                    @Override
                    public void run()
                    {
                        Utils.Thread.runOnUiThread(ContentPanelStack.this, new Runnable() {

                            public void run()
                            {
                                finishAnimation();
                            }
                        });
                        m_EndTimer.cancel();
                    }
                }, 1);
            }
        }
        
        protected void finishAnimation()
        {
            if (m_Panel != null)
            {
                // Clearing the animation removes the slide's fill-after offset before
                // finishPushAnimation lays the panel out at the origin.
                m_Panel.clearAnimation();

                if (m_Animating)
                {
                    m_Animating = false;

                    enableUI(true);

                    if (m_Show)
                    {
                        finishPushAnimation(m_Panel);
                    }
                    else
                    {
                        finishPopAnimation(m_Panel);
                    }
                }
                
                m_Panel = null;
            }
        }
    }
    
   /**
    * Ends the init cross-fade: the old top gets its pop callbacks, is deactivated, detached and
    * removed from whatever parent holds it, and the busy flag is cleared. Input is not re-enabled
    * here because init never disabled it.
    */
   private class HidePanelAnimatorListener implements Animator.AnimatorListener
    {
        private ContentPanel hPanel;
    
        public HidePanelAnimatorListener(ContentPanel hPanel) {
            this.hPanel = hPanel;
        }
        
        @Override
        public void onAnimationStart(Animator animation) {
        }
    
        @Override
    	public void onAnimationEnd(Animator animation) {
            hPanel.onPanelWillPop();
            hPanel.onPanelDidPop();
            hPanel.deactivate();
            hPanel.m_ContentStack = null;
            final ViewParent prevPanelParent = hPanel.getParent();
            if (prevPanelParent != null) {
                ((ViewGroup) prevPanelParent).removeView(hPanel);
            }
            hPanel = null;
            m_Animating = false;
        }
    
        @Override
        public void onAnimationCancel(Animator animation) {
        }
    
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
    
    /**
     * Finishes a fade push or pop from the property animator's end callback. It calls
     * finishAnimation directly, without the Timer hop the Animation listeners use, and m_Show
     * picks the push or pop completion.
     */
    private class PanelAlphaAnimationListener extends AnimatorListenerAdapter
    {
        protected ContentPanel m_Panel = null;
        protected boolean m_Show = false;
        
        public PanelAlphaAnimationListener(ContentPanel panel, boolean show)
        {
            m_Panel = panel;
            m_Show = show;
        }
        
        @Override
        public void onAnimationEnd(Animator animation) {
            finishAnimation();
        }
      
        protected void finishAnimation()
        {
            if (m_Panel != null)
            {
                m_Panel.clearAnimation();
                
                if (m_Animating)
                {
                    m_Animating = false;
                    
                    enableUI(true);
                    
                    if (m_Show)
                    {
                        finishPushAnimation(m_Panel);
                    }
                    else
                    {
                        finishPopAnimation(m_Panel);
                    }
                }
                
                m_Panel = null;
            }
        }
    }
}
