/*
 * Embeds the ZXing capture flow in a content panel. The panel owns the camera manager and the beep
 * and ambient-light helpers, and serves as the CaptureActivity callback target for a
 * CaptureActivityHandler, which calls back into caHandleDecode with each result. A decode beeps,
 * dims the preview, and posts the barcode text with the ticket type to the validation URL through
 * the shared Volley queue; the JSON reply becomes a ticket that is reported to the optional
 * Listener. The camera is opened and released through resume() and pause(), driven by activation,
 * app resume and pause, and panel stacking, with hasSurface deciding whether the camera opens at
 * once or in surfaceCreated. Tapping the dimmed overlay while a status is shown restarts scanning.
 */
package com.cynetor.vntickets.ui.scan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.ui.AmbientLightManager;
import com.google.zxing.ui.BeepManager;
import com.google.zxing.ui.CaptureActivity;
import com.google.zxing.ui.CaptureActivityHandler;
import com.google.zxing.ui.ViewfinderView;
import com.google.zxing.ui.camera.CameraManager;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vntickets.R;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ZXingScannerPanel extends ContentPanel implements CaptureActivity, SurfaceHolder.Callback {

    /* since this is an injected representation of zxing CaptureActivity, we need access to this handler */
    protected CaptureActivityHandler handler;
    /**
     * Pending validation request, null when none is queued. validateTicket relies on it being null
     * after cancelTicketValidation to tell whether it sent a request, and the reply path clears it
     * again.
     */
    protected Http.JsonRequest m_TicketValidationRequest;
    /**
     * Restarts scanning only while a result or error status is showing; taps on the overlay
     * otherwise do nothing.
     */
    protected View.OnClickListener m_SurfaceLayerClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_StatusView.getVisibility() == View.VISIBLE) {
                restartPreviewAfterDelay(0L);
            }
        }
    };
    /**
     * Ticket type given by the caller; validateTicket sends "game" when it equals
     * Tickets.Ticket.Type.Game and "parking" for any other value.
     */
    private int m_TicketType;

    public ZXingScannerPanel(Context context, int iTicketType) {
        super(context);

        m_TicketType = iTicketType;

        // Children are added bottom to top: camera surface, dimming overlay, viewfinder, then the
        // status, hint and progress views drawn above them.
        addView(m_HeaderBar = new HeaderBar(caGetContext()));
        addView(m_SurfaceView = new SurfaceView(getContext()));
        addView(m_SurfaceLayerView = new View(getContext()));
        addView(m_ViewfinderView = new ViewfinderView(getContext()));
        addView(m_StatusView = Utils.Label.create(getContext(), "", 24, 0xFFF0F0F0, Font.Style.Bold, Gravity.CENTER_VERTICAL, true));
        addView(m_HintView = Utils.Label.create(getContext(), "", 12, 0xFFA0A0A0, Font.Style.Regular, Gravity.LEFT, true));
        addView(m_ActivityProgressBar = Utils.Progress.init(getContext(), View.GONE));

        // Half-transparent black overlay, shown only after a decode to dim the preview behind the
        // status text.
        m_SurfaceLayerView.setBackgroundColor(0x80000000);
        m_SurfaceLayerView.setOnClickListener(m_SurfaceLayerClickListner);

        m_StatusView.setVisibility(View.GONE);

        m_HintView.setText("Place a barcode inside the viewfinder rectangle to scan it");

        // No surface exists yet, so the first resume() registers the SurfaceHolder callback
        // instead of opening the camera.
        hasSurface = false;

        beepManager = new BeepManager(getActivity());
        ambientLightManager = new AmbientLightManager(caGetContext());
        // The camera manager gets the application context, while the beep manager is built from
        // the hosting activity.
        cameraManager = new CameraManager(caGetContext().getApplicationContext());
    }

    public ZXingScannerPanel(Context context, int iTicketType, Listener listener) {
        this(context, iTicketType);

        m_Listener = listener;
    }


    @Override
    public void activate() {
        super.activate();

        resume();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // The pending validation is cancelled before the camera is released, so Volley does not
        // deliver its reply to this inactive panel.
        cancelTicketValidation();
        this.pause();
    }

    @Override
    public void onPanelDidPush() {
        super.onPanelDidPush();

        // Ask for the framing rect again shortly after, once the viewfinder view has been laid out.
        m_ViewfinderView.requestLayout();
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Utils.Thread.runOnUiThread(ZXingScannerPanel.this, new Runnable() {
                    @Override
                    public void run() {
                        cameraManager.setManualFramingRect(getCameraFramingRect());
                    }
                });
            }
        }, 100);
    }

    @Override
    public void onPanelWillPop() {
        super.onPanelWillPop();
    }

    @Override
    public void onPanelDidPush(ContentPanel panel) {
        super.onPanelDidPush(panel);

        // Releases the camera and clears any result overlay; the matching
        // onPanelWillPop(ContentPanel) reopens it through resume().
        this.pause();
        this.resetStatusView();
    }

    @Override
    public void onPanelWillPop(ContentPanel panel) {
        super.onPanelWillPop(panel);

        this.resume();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        this.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        switch (keyCode) {
            // Hardware focus and camera keys are consumed without action, so they skip the default
            // key handling.
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                result = true;
                break;
            // Volume up turns the torch on and volume down turns it off; neither changes the
            // volume.
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.setTorch(true);
                result = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.setTorch(false);
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public void onOrientationChanged() {
        // Both the camera rotation and the framing rect depend on the display orientation, so both
        // are recomputed.
        cameraManager.setOrientationRotation(this.getActivity().getWindowManager().getDefaultDisplay().getRotation());

        cameraManager.setManualFramingRect(this.getCameraFramingRect());
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int offsetX = 0;
        int offsetY = 0;

        // The framing rect is recomputed on every layout because it comes from the panel's current
        // size and on-screen position.
        cameraManager.setManualFramingRect(this.getCameraFramingRect());

        m_SurfaceView.layout(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight);
        m_SurfaceLayerView.layout(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight);
        m_ViewfinderView.layout(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight);

        // The progress bar is given twice its unconstrained measured size and centered over the
        // content.
        m_ActivityProgressBar.measure(0, 0);
        int w = m_ActivityProgressBar.getMeasuredWidth() * 2;
        int h = m_ActivityProgressBar.getMeasuredHeight() * 2;
        int y = offsetY + (contentHeight - h) / 2;
        int x = offsetX + (contentWidth - w) / 2;
        m_ActivityProgressBar.layout(x, y, x + w, y + h);

        // Status and hint text are capped at four fifths of the content width; the status is
        // centered both ways and the hint sits 30 scaled units above the bottom edge.
        m_StatusView.measure(View.MeasureSpec.makeMeasureSpec((contentWidth * 4) / 5, View.MeasureSpec.AT_MOST), 0);
        w = m_StatusView.getMeasuredWidth();
        h = m_StatusView.getMeasuredHeight();
        x = offsetX + (contentWidth - w) / 2;
        y = offsetY + (contentHeight - h) / 2;
        m_StatusView.layout(x, y, x + w, y + h);

        m_HintView.measure(View.MeasureSpec.makeMeasureSpec((contentWidth * 4) / 5, View.MeasureSpec.AT_MOST), 0);
        w = m_HintView.getMeasuredWidth();
        h = m_HintView.getMeasuredHeight();
        x = offsetX + (contentWidth - w) / 2;
        y = offsetY + contentHeight - h - Screen.ddpY(30);
        m_HintView.layout(x, y, x + w, y + h);
    }

    protected void resume() {

        Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXTERNAL_SDK, new Analytics.Property[]{new Analytics.Property(Analytics.Properties.SDK_NAME, "zXing")});

        cameraManager.setOrientationRotation(this.getActivity().getWindowManager().getDefaultDisplay().getRotation());

        cameraManager.setManualFramingRect(this.getCameraFramingRect());
        m_ViewfinderView.setCameraManager(cameraManager);

        // Clearing the handler lets initCamera build a fresh CaptureActivityHandler for this
        // session.
        handler = null;

        this.resetStatusView();

        SurfaceHolder surfaceHolder = m_SurfaceView.getHolder();
        if (hasSurface) {
            // The surface still exists, so surfaceCreated() won't be called; init the camera here.
            this.initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        beepManager.updatePrefs();
        ambientLightManager.start(cameraManager);
    }

    protected void pause() {
        Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXIT_EXTERNAL_SDK, new Analytics.Property[]{new Analytics.Property(Analytics.Properties.SDK_NAME, "zXing")});

        // The decode handler is stopped before the light sensor and camera driver; nulling it
        // makes later restart requests do nothing until the next resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }

        ambientLightManager.stop();
        cameraManager.closeDriver();

        // While a surface exists the callback stays registered so surfaceDestroyed can still clear
        // hasSurface; otherwise it is removed and resume() adds it again.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = m_SurfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    /**
     * Draws the result points onto the captured bitmap, scaling each coordinate by scaleFactor:
     * two points become one line, four points of a UPC-A or EAN-13 code become two lines, and any
     * other count is drawn as dots. Nothing is drawn when there are no points.
     */
    private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.zxing_result_points));
            if (points.length == 2) {
                paint.setStrokeWidth(4.0F);
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4 && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                // Hacky special case -- draw two lines, for the barcode and metadata
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
                drawLine(canvas, paint, points[2], points[3], scaleFactor);
            } else {
                paint.setStrokeWidth(10.0F);
                for (ResultPoint point : points) {
                    canvas.drawPoint(point.getX() * scaleFactor, point.getY() * scaleFactor, paint);
                }
            }
        }
    }

    /**
     * Draws nothing when either point is null.
     */
    private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    // Put up our own UI for how to handle the decoded contents.
    private void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // The parsed result's display text is what gets sent for validation.
        ParsedResult result = ResultParser.parseResult(rawResult);

        // A null bitmap means the result did not come with a preview image, so there is no beep
        // and nothing to draw on.
        boolean fromLiveScan = barcode != null;
        if (fromLiveScan) {
            // Beep/vibrate and draw the result points on the captured image
            beepManager.playBeepSoundAndVibrate();
            this.drawResultPoints(barcode, scaleFactor, rawResult);
        }

        this.handleDecodeInternally(rawResult, result, barcode);
    }

    // Dim the preview and validate the scanned barcode.
    private void handleDecodeInternally(Result rawResult, ParsedResult result, Bitmap barcode) {
        // Hides the hint and viewfinder and shows the overlay; resetStatusView reverses these
        // three steps.
        m_HintView.setVisibility(View.GONE);
        m_ViewfinderView.setVisibility(View.GONE);
        m_SurfaceLayerView.setVisibility(View.VISIBLE);

        this.validateTicket(rawResult, result, barcode);
        this.doLayout();
    }

    protected void validateTicket(Result rawResult, ParsedResult result, Bitmap barcodeImage) {
        // Cancelling first leaves the field null, so the check at the end tells whether this call
        // queued a request.
        this.cancelTicketValidation();

        String barcodeText = result.getDisplayResult();

        m_ActivityProgressBar.setVisibility(View.VISIBLE);

        Environments.Environment env = Environments.getInstance().getEnvironment();

        if (env != null) {
            User user = User.getInstance();

            if (user != null) {
                String url = Tickets.getValidationUrl();
                OAuth userAuth = User.getInstance().getUserAuthProvider();
                // The barcode is escaped with JSONObject.quote, so a value such as ab"c is sent as
                // "ab\"c" inside the body; the ticket type is written as a quoted word.
                String param = String.format("{\"barcode\": %s, \"ticket_type\": \"%s\"}", JSONObject.quote(barcodeText), m_TicketType == Tickets.Ticket.Type.Game ? "game" : "parking");
                m_TicketValidationRequest = new Http.JsonRequest(url, param, userAuth,
                        new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse objectQueryResponse) {
                                didLoad(objectQueryResponse);
                            }
                        });
                // The raw barcode text travels with the request so didValidateTicket can pass it
                // to the listener along with the reply.
                m_TicketValidationRequest.setParam(barcodeText);

                Requests.getInstance().getQueue().add(m_TicketValidationRequest);
            }
        }

        // The request is still null here when there is no environment or no user; the progress bar
        // is hidden and a failure status shown.
        if (m_TicketValidationRequest == null) {
            m_ActivityProgressBar.setVisibility(View.GONE);
            m_StatusView.setText("Ticket could not be validated");
            m_StatusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the pending request for any reply; a null reply updates nothing else.
     */
    protected void didLoad(Http.ObjectQueryResponse response) {
        m_TicketValidationRequest = null;

        if (response != null) {
            this.didValidateTicket(response);
        }
    }

    protected void didValidateTicket(Http.ObjectQueryResponse response) {
        m_ActivityProgressBar.setVisibility(View.GONE);
        m_TicketValidationRequest = null;

        // When the reply has a "response" key holding an object, that object is used as the ticket
        // JSON; otherwise the top-level object is.
        JSONObject jsonTicket = response.getObject();
        if (jsonTicket != null && jsonTicket.has("response")) {
            JSONObject jsonTicketResponse = jsonTicket.optJSONObject("response");
            if (jsonTicketResponse != null) {
                jsonTicket = jsonTicketResponse;
            }
        }

        // Tickets.Ticket.create decides the outcome: a non-null ticket reports ticketFound, null
        // reports ticketNotFound, each with the barcode text read back from the request param, or
        // null if that param is not a String.
        Tickets.Ticket ticket = Tickets.Ticket.create(jsonTicket);
        Object requestParamObj = response.getRequest().getParam();
        String barcodeText = requestParamObj != null && requestParamObj instanceof String ? (String) requestParamObj : null;

        if (ticket != null) {
            m_StatusView.setText("Ticket found");
            m_StatusView.setVisibility(View.VISIBLE);
            // Layout is redone so the status view is measured and centered for its new text.
            ZXingScannerPanel.this.doLayout();

            if (m_Listener != null) {
                m_Listener.ticketFound(ticket, barcodeText);
            }
        } else {
            m_StatusView.setText("Ticket not found");
            m_StatusView.setVisibility(View.VISIBLE);
            ZXingScannerPanel.this.doLayout();

            if (m_Listener != null) {
                m_Listener.ticketNotFound(barcodeText);
            }
        }
    }

    /**
     * Does nothing when no request is pending; otherwise cancels it and hides the progress bar.
     */
    protected void cancelTicketValidation() {
        if (m_TicketValidationRequest != null) {
            m_TicketValidationRequest.cancel();
            m_TicketValidationRequest = null;
            m_ActivityProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the camera on the given surface and starts decoding. It returns early without a
     * holder, or when the camera is already open, such as a surface callback arriving after
     * resume() has opened it.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            CyneTorLog.w(this, "ZXing initCamera() -- No SurfaceHolder provided!");

            return;
        }

        if (cameraManager.isOpen()) {
            CyneTorLog.w(this, "ZXing initCamera() while already open -- late SurfaceView callback?");

            return;
        }

        // Any failure while opening the camera is logged and shown in the status view. The handler then stays
        // null, so no decoding runs and restart requests are dropped.
        try {
            cameraManager.openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a RuntimeException.
            cameraManager.setOrientationRotation(this.getActivity().getWindowManager().getDefaultDisplay().getRotation());
            cameraManager.setManualFramingRect(this.getCameraFramingRect());
            // Created at most once per resume, since resume() sets the handler to null beforehand.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, null, null, null, cameraManager);
            }
        } catch (Exception e) {
            CyneTorLog.w(this, e.toString());
            m_StatusView.setText("Camera could not be opened");
            m_StatusView.setVisibility(View.VISIBLE);
            this.doLayout();
        }
    }

    /**
     * Returns to scanning mode: clears and hides the status, hides the overlay, and shows the hint
     * and viewfinder.
     */
    private void resetStatusView() {
        m_StatusView.setText("");
        m_StatusView.setVisibility(View.GONE);

        m_SurfaceLayerView.setVisibility(View.GONE);

        m_HintView.setVisibility(View.VISIBLE);
        m_ViewfinderView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the restart message only when a decode handler exists, but resets the overlay and
     * status in every case.
     */
    private void restartPreviewAfterDelay(long delayMS) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.zxing_restart_preview, delayMS);
        }
        this.resetStatusView();
    }

    /**
     * Computes the on-screen viewfinder rectangle, half the screen's long side wide and half its
     * short side high, each capped by the panel size and centered in the space under the header
     * bar. Example: a 1080x1920 panel at the screen origin with a 150 px header gives h 1770, size
     * 960x540, and Rect(60, 765, 1020, 1305).
     */
    protected Rect getCameraFramingRect() {
        Rect result = null;
        int x = 0;
        int y = 0;
        int w = this.getWidth();
        int h = this.getHeight();

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        // Null is returned before the panel has a size, or when the rectangle would pass the
        // screen bounds for the current orientation.
        if (w > 0 && h > 0) {
            int[] loc = {0, 0};
            this.getLocationOnScreen(loc);

            int maxd = Math.max(Screen.width(), Screen.height());
            int mind = Math.min(Screen.width(), Screen.height());
            int framingW = Math.min(maxd / 2, w);
            int framingH = Math.min(mind / 2, h);
            int framingX = loc[0] + x + (w - framingW) / 2;
            int framingY = loc[1] + y + (h - framingH) / 2;

            // In landscape the screen width is the long side; in portrait it is the short side.
            int maxw = this.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? maxd : mind;
            int maxh = this.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? mind : maxd;

            if (framingX >= 0 && framingX + framingW <= maxw) {
                if (framingY >= 0 && framingY + framingH <= maxh) {
                    result = new Rect(framingX, framingY, framingX + framingW, framingY + framingH);
                }
            }
        }

        return result;
    }

    @Override
    public Context caGetContext() {
        return this.getContext();
    }

    /**
     * These activity hooks are empty, so ZXing calls to start an activity, set a result or finish
     * have no effect on the panel.
     */
    @Override
    public void caStartActivity(Intent intent) {

    }

    @Override
    public void caSetResult(int resultOk, Intent data) {
    }

    @Override
    public void caFinish() {
    }

    @Override
    public CameraManager caGetCameraManager() {
        return cameraManager;
    }

    @Override
    public Handler caGetHandler() {
        // Null while the camera is closed or after it failed to open.
        return handler;
    }

    @Override
    public ViewfinderView caGetViewfinderView() {
        return m_ViewfinderView;
    }

    @Override
    public void caDrawViewfinder() {
        m_ViewfinderView.drawViewfinder();
    }

    @Override
    public void caHandleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        this.handleDecode(rawResult, barcode, scaleFactor);
    }

    @Override
    public void caRestartPreviewAfterDelay(long delayMS) {
        this.restartPreviewAfterDelay(delayMS);
    }

    //CaptureActivity Implementation Ends Here
    //surfaceholder callback implementation
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Only the first creation after the surface was lost opens the camera, since hasSurface is
        // set before initCamera runs.
        if (!hasSurface) {
            hasSurface = true;

            this.initCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Lets the next resume() register the callback and wait for a new surface.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    //vars
    protected CameraManager cameraManager;
    protected BeepManager beepManager;
    protected AmbientLightManager ambientLightManager;
    /**
     * True while the preview surface exists; it decides whether resume() opens the camera directly
     * or waits for surfaceCreated.
     */
    protected boolean hasSurface;
    protected SurfaceView m_SurfaceView;
    protected View m_SurfaceLayerView;
    protected ViewfinderView m_ViewfinderView;
    protected TextView m_StatusView;
    protected TextView m_HintView;
    protected ProgressBar m_ActivityProgressBar;
    protected Listener m_Listener;

    /**
     * Callback for validation results with empty default bodies, so a subclass overrides only the
     * events it needs. When m_Listener is null, results only update the status view.
     */
    public static class Listener {
        public void ticketFound(Tickets.Ticket ticket, String barcodeId) {

        }

        public void ticketNotFound(String barcodeId) {

        }
    }

    /**
     * GET request with no body whose reply is parsed as a JSON object; encoding and JSON errors
     * become ParseError responses.
     */
    public static class ScannerTicketRequest extends OAuthJsonRequest<JSONObject> {
        public ScannerTicketRequest(String url, OAuth oauth, Response.Listener<JSONObject> listener) {
            super(Request.Method.GET, url, null, oauth, listener, null);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            Response<JSONObject> result;

            try {
                result = Response.success(this.parseResponseJsonObject(response), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            } catch (JSONException je) {
                result = Response.error(new ParseError(je));
            }

            return result;
        }

        @Override
        public void deliverError(VolleyError error) {
            // Errors are delivered as a null response to the success listener, so that listener
            // must accept null.
            this.deliverResponse(null);
        }
    }
}
