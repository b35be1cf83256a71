/*
 * Detects the soft keyboard on every global layout pass, by comparing the root view's height with
 * the height of the visible window frame. Registered listeners are told when the keyboard appears
 * or disappears. Registration with the ViewTreeObserver happens in the constructor. Only
 * transitions are reported, tracked by keyboardVisible, and listeners are called synchronously in
 * the order they were added.
 */
package com.pelvinex.checkout.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Iterator;
import java.util.LinkedList;

public final class KeyboardVisibilityDetector implements ViewTreeObserver.OnGlobalLayoutListener
{
    private final View rootView;
    private final LinkedList listeners = new LinkedList();
    private boolean keyboardVisible;
    /**
     * The height that triggered the last shown event. Hidden events leave it unchanged.
     */
    private int keyboardHeight;

    /**
     * Registers itself with the tree observer here, so building the object is enough to start
     * detection.
     */
    private KeyboardVisibilityDetector( View rootView, byte b )
    {
        this.rootView = rootView;
        this.keyboardVisible = false;

        rootView.getViewTreeObserver().addOnGlobalLayoutListener( this );
    }

    public KeyboardVisibilityDetector( View rootView )
    {
        this( rootView, (byte) 0 );
    }

    @Override
    public final void onGlobalLayout()
    {
        Rect r = new Rect();

        this.rootView.getWindowVisibleDisplayFrame( r );

        int screenHeight = this.rootView.getRootView().getHeight();
        // For example, a root height of 1920 with a visible frame from 0 to 1100 gives 820, which
        // is above the threshold, so the keyboard counts as shown. A frame from 0 to 1850 gives
        // 70, which counts as hidden.
        int keypadHeight = screenHeight - (r.bottom - r.top);

        // Checking the flag first means repeated layouts with the same outcome fire nothing.
        // Exactly 100 pixels still counts as hidden.
        if( !this.keyboardVisible && keypadHeight > 100 )
        {
            this.keyboardVisible = true;
            this.notifyKeyboardShown( keypadHeight );
        }
        else if( this.keyboardVisible && keypadHeight <= 100 )
        {
            this.keyboardVisible = false;
            this.notifyKeyboardHidden();
        }
    }

    /**
     * Duplicates are allowed and are called once for each time they were added. A null listener is
     * accepted and skipped during notification.
     */
    public final void addListener( KeyboardVisibilityDetector.KeyboardListener listener )
    {
        this.listeners.add( listener );
    }

    private void notifyKeyboardShown( int keyboardHeight )
    {
        this.keyboardHeight = keyboardHeight;
        Iterator iterator = this.listeners.iterator();

        while( iterator.hasNext() )
        {
            KeyboardVisibilityDetector.KeyboardListener listener = (KeyboardVisibilityDetector.KeyboardListener) iterator.next();
            if( null != listener )
            {
                listener.onKeyboardShown();
            }
        }
    }

    private void notifyKeyboardHidden()
    {
        Iterator iterator = this.listeners.iterator();

        while( iterator.hasNext() )
        {
            KeyboardVisibilityDetector.KeyboardListener listener = (KeyboardVisibilityDetector.KeyboardListener) iterator.next();
            if( null != listener )
            {
                listener.onKeyboardHidden();
            }
        }
    }

    public interface KeyboardListener
    {
        void onKeyboardShown();

        void onKeyboardHidden();
    }
}
