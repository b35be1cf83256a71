/*
 * Runs the app from launch under Robolectric in phone layout and checks two flows. In the first, a
 * signed-in fan opens the scanner, and a QR picture handed to the camera becomes a new ticket both
 * on the server and in the app. In the second, the drive directions open a parking lot whose map
 * image loads. openScanner brings the scanner to the point where it reads frames, surfaceUp does
 * the device's part of raising the camera surface, and printed builds the picture the camera
 * returns.
 */
package com.cynetor.vntickets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.PlayServicesOnDevice;
import com.cynetor.stadium.ui.navigation.NavTravelModesPanel;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ZoomableImageControl;
import com.cynetor.vntickets.ui.scan.ZXingScannerPanel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.ui.camera.CameraManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the start: adding a paper ticket by scanning it, and a parking lot's map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE, shadows = PlayServicesOnDevice.class)
public class TicketsScanTest {
    /**
     * Each test gets a new instance. Its before() grants fine location and launches the app, and
     * its after() clears the camera frame set below, so one test's QR picture does not reach the
     * next.
     */
    @Rule
    public final TicketsSteps steps = new TicketsSteps();

    /** Opens the scanner from the tickets home of a signed-in user, and readies its camera. */
    static void openScanner(TicketsSteps steps) {
        steps.open("tickets", TicketsHomePanel.class);
        steps.signIn("fan@example.com", "1234");
        // The account starts with two tickets, and the scan test later expects three.
        steps.waitShows("2 Tickets");
        steps.tapText("Add Your Paper Tickets");
        steps.waitFor(TicketsAcceptTransferPanel.class);
        steps.tapText("Place");
        steps.waitFor(ZXingScannerPanel.class);
        surfaceUp(steps.views(SurfaceView.class).get(0));
    }

    /** The device's part: the camera's surface comes up (Robolectric does not raise it by itself). */
    public static void surfaceUp(SurfaceView surface) {
        // Robolectric's holder records the registered callbacks but does not fire them. Each
        // callback is called here with the view's own holder, as a device would when the surface
        // is created.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
    }

    /** The picture of a printed ticket's QR code, as the camera sees it. */
    static Bitmap printed(String code) throws Exception {
        // The 240 by 240 size matches the fixed 240-pixel height that the overload below draws.
        return printed(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240));
    }

    /** The picture of printed codes (240 pixels high) side by side. */
    public static Bitmap printed(BitMatrix... codes) {
        int width = 0;
        // The picture is as wide as all the codes together: two 240-wide codes give a 480 by 240
        // bitmap.
        for (BitMatrix matrix : codes) width += matrix.getWidth();
        Bitmap picture = Bitmap.createBitmap(width, 240, Bitmap.Config.ARGB_8888);
        int left = 0;
        for (BitMatrix matrix : codes) {
            for (int x = 0; x < matrix.getWidth(); x++)
                for (int y = 0; y < 240; y++) picture.setPixel(left + x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            // Moves the next code's left edge past this one, so the codes sit edge to edge with no
            // gap.
            left += matrix.getWidth();
        }
        return picture;
    }

    @Test
    public void scanningAPaperTicketAddsIt() throws Exception {
        openScanner(steps);
        // The camera returns this bitmap as its frame, so the scanner decodes the 16-digit barcode
        // from it.
        CameraManager.setFrame(printed("7301204500998877"));

        String alert = steps.dialog();
        assertTrue(alert, alert.contains("Verification Complete"));
        steps.waitFor(TicketsHomePanel.class);
        // The server's record for the account now holds the scanned barcode, with section 221.
        assertEquals("221", steps.ticket("fan@example.com", "7301204500998877").get("section_name").getAsString());
        Tickets.Ticket added = Tickets.getInstance().getTicket("7301204500998877");
        // The app's own ticket store holds the ticket too, and its seat prints as section, row and
        // seat.
        assertEquals("SECTION 221 | ROW 3 | SEAT 9", added.getSeat().toString());
        steps.answerDialog(null, "OK");
        // Once the alert is dismissed, the home count rises from two to three.
        steps.waitShows("3 Tickets");
    }

    @Test
    public void aParkingLotShowsItsMap() {
        AppStart.fixNearTheStadium();

        steps.open("navigation", NavTravelModesPanel.class);
        steps.tapText("Drive");
        steps.tapText("Lot 1");
        steps.waitFor(ParkingLotPanel.class);
        // The map has loaded when an ImageView inside a ZoomableImageControl holds a bitmap
        // drawable; until then the check keeps polling.
        Wait.until(() -> steps.views(ImageView.class).stream().anyMatch(v -> v.getParent() instanceof ZoomableImageControl && v.getDrawable() instanceof BitmapDrawable));
        assertTrue(steps.texts().contains("Lot 1"));
        // The map came from the venue server, so its request log holds the fetch for the lot's
        // map.
        assertTrue(steps.start.server.log().contains("GET /content/parking_map_lot_1.webp"));
    }
}
