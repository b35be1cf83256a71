/*
 * Shows a title and a value counting down to time, an epoch milliseconds value given through
 * setTime. updateContent formats the time left and posts itself again on a Handler, every second
 * or every 30 minutes while at least a day remains, so the text keeps refreshing. activate calls
 * setupTime, an empty hook that subclasses can fill in to call setTime. deactivate removes the
 * pending callback and drops the Handler.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;
import android.os.Handler;

import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CountdownWidget extends Widget {

    private TextWidget titleWidget;
    private TextWidget valueWidget;
    private long time;
    private Handler mHandler;
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateContent();
        }
    };


    public CountdownWidget(Context context) {
        super(context);
        m_BackView = Utils.Layer.create(this);
        titleWidget = new TextWidget(context);
        addView(titleWidget);
        valueWidget = new TextWidget(context);
        addView(valueWidget);

    }

    @Override
    public void activate() {
        super.activate();
        setupTime();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        if(mHandler != null && mUpdateRunnable != null){
            mHandler.removeCallbacks(mUpdateRunnable);
        }
        mHandler = null;
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        m_BackView.layout(x ,y,x+w,y+h);
        titleWidget.measure(0,0);
        valueWidget.measure(0,0);

        int titleW = titleWidget.getMeasuredWidth();
        int titleH =  titleWidget.getMeasuredHeight();
        int valueW = valueWidget.getMeasuredWidth();
        int valueH =  valueWidget.getMeasuredHeight();
        int totalH = titleH+valueH;
        // The title and value are stacked as a pair, each centred horizontally in w, with the pair
        // centred vertically in h; x and y are not added.
        int xPos =  w/2-titleW/2;
        int yPos = (h/2-totalH/2);

        titleWidget.layout(xPos, yPos, xPos+titleW, yPos+titleH);

        xPos = w/2-valueW/2;
        yPos  += titleH;
        valueWidget.layout(xPos, yPos, xPos+valueW, yPos+valueH);
    }

    @Override
    public void setData(JSONObject content, String env_base_url, double widgetBaseWidth,
                        double widgetBaseHeight, ActionListener listener) {
        super.setData(content, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
        JSONObject ttl = content.optJSONObject("title");
        if(ttl != null){
            titleWidget.setData(ttl, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
        }
        JSONObject val = content.optJSONObject("value");
        if(val != null){
            valueWidget.setData(val, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
        }
    }

    public void setTime(long t) {
        time = t;
        CyneTorLog.d(this,"setTitme"+String.valueOf(t));
        updateContent();
    }

    protected void setupTime(){

    }

    private void updateContent() {

        long millis = System.currentTimeMillis();
        long diff = time - millis;
        String txt;
        int updateTime = 1000;

        // toDays truncates: 25 hours left (90,000,000 ms) gives 1 and "1 Day", while 23 hours
        // gives 0 and falls through to the clock.
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if (days > 0) {
            // more than a day left: refresh every 30 minutes
            updateTime = 1000 * 60 * 30;
            txt = String.format("%d %s", days, days > 1 ? "Days" : "Day");
        } else {
            // millis is reused for the whole seconds left, so anything under one second counts as
            // finished.
            millis = TimeUnit.MILLISECONDS.toSeconds(diff);
            if (millis > 0) {
                // For example, diff=3,725,000 ms gives 1 h, 2 min and 5 s, shown as "01 : 02 :
                // 05".
                long sec = diff / 1000 % 60;
                long min = diff / (60 * 1000) % 60;
                long hrs = diff / (60 * 60 * 1000) % 24;

                txt = String.format("%02d : %02d : %02d", hrs, min, sec);
            } else
                txt = "Enjoy";
        }

        if(mHandler == null){
            // new Handler() binds to the calling thread's Looper, and a new one is made after
            // deactivate has cleared the old one.
            mHandler = new Handler();
        }
        mHandler.postDelayed(mUpdateRunnable,updateTime);

        valueWidget.setText(txt);

    }
}
