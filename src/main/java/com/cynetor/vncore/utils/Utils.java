/*
 * Provides static helpers that an Android UI layer calls instead of repeating set-up code. The
 * nested classes build views, show dialogs, hop to the main thread, write private files, render
 * bitmaps, and read colours, strings, versions, dates and JSON fields. Each create(ViewGroup, ...)
 * factory builds its view from the parent's context and attaches it through the shared add helper,
 * while Context overloads return an unattached view. Label.apply is the one styling path that
 * labels, edits and check boxes share. JSON field readers route colour and string handling through
 * Colors.parse and optString, so their defaults apply the same way.
 */
package com.cynetor.vncore.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

/**
 * Shared helpers: view factories (each create(ViewGroup, ...) adds the new view to the parent,
 * while a Context overload leaves it unattached), JSON readers, strings, dates, colours, images.
 * Text sizes are Font.FontSize indices and font codes are Font.Style values.
 */
public class Utils {

    /**
     * Attaches with the parent's default layout parameters and returns the same view typed as
     * passed in, so each factory can end with "return add(parent, view)".
     */
    private static <T extends View> T add(ViewGroup parent, T view) {
        parent.addView(view);
        return view;
    }

    /***********************************************************************************************
     * Label:
     ***********************************************************************************************/
    public static class Label {

        /**
         * Defaults to the Book style, left and vertically centred gravity, and a single line
         * ellipsized at the end.
         */
        public static TextView create(ViewGroup parent, CharSequence text, int fontSize, int textColor) {
            return create(parent, text, fontSize, textColor, Font.Style.Book);
        }

        public static TextView create(ViewGroup parent, CharSequence text, int fontSize, int textColor, int font) {
            return create(parent, text, fontSize, textColor, font, Gravity.LEFT | Gravity.CENTER_VERTICAL, false);
        }

        public static TextView create(ViewGroup parent, CharSequence text, int fontSize, int textColor, int font, boolean multiline) {
            return create(parent, text, fontSize, textColor, font, Gravity.LEFT | Gravity.CENTER_VERTICAL, multiline);
        }

        public static TextView create(ViewGroup parent, CharSequence text, int fontSize, int textColor, int font, int gravity) {
            return create(parent, text, fontSize, textColor, font, gravity, false);
        }

        public static TextView create(ViewGroup parent, CharSequence text, int fontSize, int textColor, int font, int gravity, boolean multiline) {
            // Builds the view from the parent's own context before attaching it, so the label
            // shares the parent's theme.
            return add(parent, create(parent.getContext(), text, fontSize, textColor, font, gravity, multiline));
        }

        public static TextView create(Context context, CharSequence text, int fontSize, int textColor, int font, int gravity, boolean multiline) {
            // The unattached variant that every other Label overload ends in; the caller owns
            // placing the view.
            TextView label = apply(new TextView(context), text, fontSize, textColor, font, gravity);
            setMultiline(label, multiline);
            return label;
        }

        /**
         * The common set-up of labels, edits and check boxes.
         */
        static <T extends TextView> T apply(T view, CharSequence text, int fontSize, int textColor, int font, int gravity) {
            // Package-private so Edit and Check reuse it; the generic type lets an EditText or
            // CheckBox come back without a cast.
            view.setText(text);
            setTextSize(view, fontSize);
            view.setTextColor(textColor);
            setFontWeight(view, font);
            view.setGravity(gravity);
            return view;
        }

        /**
         * fontSize is a Font.FontSize index; values past the table use its last row.
         */
        public static void setTextSize(TextView view, int fontSize) {
            // Clamps into the table before the lookup: -3 gives index 0, and FONTS_COUNT + 5 gives
            // FONTS_COUNT - 1.
            int index = Math.max(0, Math.min(fontSize, Font.FontSize.FONTS_COUNT - 1));
            // The size is applied in pixel units, so the value returned by Screen.ddpY is used as
            // is, with no further scaling by the user's font setting.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(Font.FontSize.getFontSize(index)));
        }

        public static void setFontWeight(TextView view, int font) {
            view.setTypeface(Font.create(font));
        }

        public static void setFontFamily(TextView view, String family, String weight) {
            view.setTypeface(Font.createTypeface(family, weight));
        }

        public static void setMultiline(TextView view, boolean multiline) {
            // Single-line mode truncates with "..." at the end; multiline mode clears the ellipsis
            // so wrapped text is shown whole.
            view.setSingleLine(!multiline);
            view.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
        }
    }

    /***********************************************************************************************
     * Edit:
     ***********************************************************************************************/
    public static class Edit {

        public static EditText create(ViewGroup parent, String text, int fontSize, int textColor, int font) {
            // Uses the same default gravity as labels, left and vertically centred.
            return create(parent, text, fontSize, textColor, font, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        /**
         * Single or multiple lines are left to the input type the caller sets.
         */
        public static EditText create(ViewGroup parent, String text, int fontSize, int textColor, int font, int gravity) {
            // Reuses the label styling, then attaches the edit to the parent.
            return add(parent, Label.apply(new EditText(parent.getContext()), text, fontSize, textColor, font, gravity));
        }

        public static void setFontWeight(EditText edit, int font) {
            // Delegates to the label version, since an EditText is a TextView.
            Label.setFontWeight(edit, font);
        }
    }

    /***********************************************************************************************
     * Check:
     ***********************************************************************************************/
    public static class Check {

        public static CheckBox create(ViewGroup parent, String text, int fontSize, int textColor, int font) {
            return create(parent, text, fontSize, textColor, font, false);
        }

        public static CheckBox create(ViewGroup parent, String text, int fontSize, int textColor, int font, boolean multiline) {
            // Styling is applied before the multiline flag, the same order Label.create uses.
            CheckBox check = Label.apply(new CheckBox(parent.getContext()), text, fontSize, textColor, font, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            Label.setMultiline(check, multiline);
            return add(parent, check);
        }
    }

    /***********************************************************************************************
     * Icon:
     ***********************************************************************************************/
    public static class Icon {

        /**
         * Every other Icon overload starts here, so the image is always attached before a
         * resource, bitmap, scale type or listener is set on it.
         */
        public static ImageView create(ViewGroup parent) {
            return add(parent, new ImageView(parent.getContext()));
        }

        public static ImageView create(ViewGroup parent, ImageView.ScaleType scaleType) {
            ImageView icon = create(parent);
            icon.setScaleType(scaleType);
            return icon;
        }

        public static ImageView create(ViewGroup parent, int resId) {
            ImageView icon = create(parent);
            icon.setImageResource(resId);
            return icon;
        }

        public static ImageView create(ViewGroup parent, int resId, ImageView.ScaleType scaleType) {
            ImageView icon = create(parent, resId);
            icon.setScaleType(scaleType);
            return icon;
        }

        public static ImageView create(ViewGroup parent, Bitmap bitmap, ImageView.ScaleType scaleType) {
            ImageView icon = create(parent, scaleType);
            icon.setImageBitmap(bitmap);
            return icon;
        }

        public static ImageView create(ViewGroup parent, int resId, View.OnClickListener listener) {
            ImageView icon = create(parent, resId);
            icon.setOnClickListener(listener);
            return icon;
        }
    }

    /***********************************************************************************************
     * Layer and Splitter: empty BaseViews that the owner lays out, filled with a colour or drawable.
     ***********************************************************************************************/
    public static class Layer {

        public static View create(ViewGroup parent) {
            // The view's behaviour and look come from BaseView.create; Layer adds no settings of
            // its own here.
            return BaseView.create(parent);
        }

        public static View create(ViewGroup parent, int backColor) {
            return BaseView.create(parent, backColor);
        }

        public static View create(ViewGroup parent, Drawable background) {
            View layer = create(parent);
            // Replaces whatever background BaseView.create applied with the given drawable.
            layer.setBackgroundDrawable(background);
            return layer;
        }

        public static View create(ViewGroup parent, View.OnClickListener listener) {
            return BaseView.create(parent, listener);
        }
    }

    public static class Splitter {

        public static View create(ViewGroup parent, int color) {
            // Splitters are plain layers; the owner sizes them to a thin line.
            return Layer.create(parent, color);
        }

        public static View create(ViewGroup parent, Drawable drawable) {
            return Layer.create(parent, drawable);
        }
    }

    /***********************************************************************************************
     * Progress: an indeterminate spinner.
     ***********************************************************************************************/
    public static class Progress {

        public static ProgressBar create(ViewGroup parent) {
            return create(parent, View.VISIBLE);
        }

        public static ProgressBar create(ViewGroup parent, int visibility) {
            // Attaches the spinner that init builds, using the default progress bar style.
            return add(parent, init(parent.getContext(), visibility));
        }

        /**
         * styleAttr is a progress bar style attribute, e.g. android.R.attr.progressBarStyleInverse.
         */
        public static ProgressBar create(ViewGroup parent, int visibility, int styleAttr) {
            return add(parent, init(parent.getContext(), visibility, styleAttr));
        }

        /**
         * Not added to any view.
         */
        public static ProgressBar init(Context context, int visibility) {
            return init(context, visibility, android.R.attr.progressBarStyle);
        }

        private static ProgressBar init(Context context, int visibility, int styleAttr) {
            // The third argument is the default style attribute, and the attribute set is null, so
            // the style alone sets the spinner's look.
            ProgressBar progress = new ProgressBar(context, null, styleAttr);
            // Indeterminate mode makes it spin without a progress value.
            progress.setIndeterminate(true);
            progress.setVisibility(visibility);
            return progress;
        }
    }

    /***********************************************************************************************
     * AppView:
     ***********************************************************************************************/
    public static class AppView {

        /**
         * Scales a design height the way Font.FontSize scales text on this screen, so rows keep
         * room for their labels: 60 stays 60 on large screens and becomes 48 on medium ones.
         */
        public static int getViewHeight(int height) {
            // Float division keeps the fraction until rounding: a height of 50 and a table value
            // of 85 give 42.5, which rounds to 43.
            return Math.round(height * Font.FontSize.getFontSize(100) / 100f);
        }
    }

    /***********************************************************************************************
     * Keyboard:
     ***********************************************************************************************/
    public static class Keyboard {

        public static void hide(View view) {
            // The manager is looked up through the view's context; a null result skips the call
            // instead of throwing.
            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hides the keyboard for the window that holds the view, so the view should be
                // attached; flag 0 asks for no special hide mode.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /***********************************************************************************************
     * Thread:
     ***********************************************************************************************/
    public static class Thread {

        public static boolean isUiThread() {
            // A thread without a looper has a null myLooper, so it counts as off the UI thread.
            return Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * An Activity runs the task at once when called on the UI thread; otherwise it is posted
         * to the main looper.
         */
        public static void runOnUiThread(Context context, Runnable runnable) {
            if (context instanceof Activity) {
                ((Activity)context).runOnUiThread(runnable);
            } else {
                // Any context that is not an Activity always posts, so the runnable runs later
                // even when the caller is already on the main thread.
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        }

        public static void runOnUiThread(View view, Runnable runnable) {
            // Uses the view's context, so an Activity-backed view gets the immediate path.
            runOnUiThread(view.getContext(), runnable);
        }
    }

    /***********************************************************************************************
     * Alert:
     ***********************************************************************************************/
    public static class Alert {

        public static void showAlert(Context context, String title, String message) {
            // A single OK button with no listener; tapping it only dismisses the dialog.
            showAlert(context, title, message, null, "OK", null, null);
        }

        public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
            // Both listeners may be null, in which case either button only dismisses.
            showAlert(context, title, message, okListener, "OK", cancelListener, "Cancel");
        }

        /**
         * An empty title shows none, and a null button text leaves that button out.
         */
        public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener positiveListener, String positiveText, DialogInterface.OnClickListener negativeListener, String negativeText) {
            // The context has to be able to host a dialog window, normally an Activity, and the
            // call belongs on the UI thread.
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            // Creates and shows the dialog in one step; the dialog is not returned, so callers
            // cannot dismiss it themselves.
            builder.show();
        }
    }

    /***********************************************************************************************
     * Package:
     ***********************************************************************************************/
    public static class Package {

        public static boolean isDebugBuild(Context context) {
            // The bitwise test is non-zero only when the debuggable flag is set in the
            // manifest-derived application info.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    /***********************************************************************************************
     * File:
     ***********************************************************************************************/
    public static class File {

        /**
         * Writes the text to a private file of the app, replacing it. Failures are only logged.
         */
        public static void create(Context context, String fileName, String content) {
            // Private mode overwrites any file of the same name; try-with-resources closes the
            // stream whether the write succeeds or fails.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Encodes as UTF-8 bytes; a null content throws here and is caught and logged like
                // any other failure.
                out.write(content.getBytes("UTF-8"));
            } catch (Exception e) {
                CyneTorLog.e("Utils.File", "cannot write " + fileName, e);
            }
        }
    }

    /***********************************************************************************************
     * Image:
     ***********************************************************************************************/
    public static class Image {

        /**
         * A size x size black-on-white QR code, or null for null text or an encoding failure.
         */
        public static Bitmap createQRBitmap(String text, int size) {
            if (text == null) {
                return null;
            }
            try {
                // The matrix's own width and height are used from here on, so the pixel loop
                // follows whatever size the encoder returns.
                BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
                int width = matrix.getWidth(), height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // The pixels are stored row by row, index y * width + x, which is the
                        // layout that createBitmap expects.
                        pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                CyneTorLog.e("Utils.Image", "QR encoding failed", e);
                return null;
            }
        }

        /**
         * Null when the resource cannot be decoded.
         */
        public static Bitmap decodeBitmapFromResource(Resources resources, int resId) {
            try {
                // BitmapFactory returns null for data it cannot decode; an out-of-memory failure
                // is also turned into null here.
                return BitmapFactory.decodeResource(resources, resId);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        /**
         * The largest centred circle of the bitmap, ringed by a border of the given colour and
         * width in pixels. Null gives null.
         */
        public static Bitmap getCroppedBitmap(Bitmap bitmap, int borderColor, int borderWidth) {
            if (bitmap == null) {
                return null;
            }
            // The side of the square output: a 200 x 100 bitmap gives 100.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            float radius = size / 2f;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            android.graphics.Matrix shift = new android.graphics.Matrix();
            // Shifts the source so its centre sits under the circle: for 200 x 100 the shift is
            // -50 in x and 0 in y, so columns 50 to 149 are drawn.
            shift.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
            shader.setLocalMatrix(shift);
            paint.setShader(shader);
            // Only pixels inside the circle are painted; the corners stay transparent in the
            // ARGB_8888 output.
            canvas.drawCircle(radius, radius, radius, paint);

            if (borderWidth > 0) {
                Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
                border.setStyle(Paint.Style.STROKE);
                border.setStrokeWidth(borderWidth);
                border.setColor(borderColor);
                // A stroke is centred on its path, so the radius is reduced by half the width to
                // keep the ring inside: radius 50 and width 10 give a path at 45, covering 40 to
                // 50.
                canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
            }
            return output;
        }

        /**
         * rounding is scaled like Drawables' corner radii.
         */
        public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int rounding) {
            // The output keeps the source size, so the shader needs no offset.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float radius = Screen.ddpX(rounding);
            // The rounded rectangle covers the whole bitmap; pixels outside its corners stay
            // transparent.
            new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
            return output;
        }
    }

    /***********************************************************************************************
     * Colors:
     ***********************************************************************************************/
    public static class Colors {

        /**
         * Takes "#RRGGBB", "#AARRGGBB", the same without "#" or with "0x", and colour names.
         * Anything else gives 0 (transparent).
         */
        public static int getColor(String color) {
            // A failed parse also gives 0, so callers cannot tell it apart from a fully
            // transparent colour such as "#00000000".
            return parse(color, 0);
        }

        static int parse(String color, int defaultColor) {
            if (color == null) {
                return defaultColor;
            }
            String value = color.trim();
            // Strips the "0x" prefix so the hex test below sees bare digits: "0xFF0000" becomes
            // "FF0000".
            if (value.startsWith("0x") || value.startsWith("0X")) {
                value = value.substring(2);
            }
            // Only bare 6- or 8-digit hex gets "#" added: "FF0000" becomes "#FF0000". Text already
            // starting with "#", or a name such as "red", fails the test and goes to parseColor
            // unchanged.
            if (value.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) {
                value = "#" + value;
            }
            try {
                return Color.parseColor(value);
            } catch (RuntimeException e) {
                return defaultColor;
            }
        }
    }

    /***********************************************************************************************
     * Str:
     ***********************************************************************************************/
    public static class Str {

        /**
         * Null counts as empty.
         */
        public static int lenght(CharSequence text) {
            return (text != null) ? text.length() : 0;
        }

        /**
         * Two nulls are equal; null and a string are not.
         */
        public static boolean equals(String a, String b) {
            // TextUtils.equals also returns true when both arguments are the same reference.
            return TextUtils.equals(a, b);
        }

        public static boolean equalsIgnoringCase(String a, String b) {
            // Mirrors equals for nulls: a null a matches only a null b, and a non-null a compared
            // with a null b is false.
            return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
        }

        public static boolean isValidEmail(CharSequence email) {
            // The empty check runs first, so null never reaches the matcher, which would throw on
            // it.
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        /**
         * Dollars with two decimals, e.g. 4.5 gives "$4.50".
         */
        public static String formatPrice(float price) {
            // Locale.US keeps "." as the decimal separator on every device; 2.999 gives "$3.00"
            // and -1 gives "$-1.00".
            return String.format(Locale.US, "$%.2f", price);
        }

        /**
         * Null gives null.
         */
        public static String formatDate(Date date, String format) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps month and day names in English. An invalid pattern throws.
            return (date != null) ? new SimpleDateFormat(format, Locale.US).format(date) : null;
        }

        /**
         * Positive when version a is older than b, 0 when equal, negative when newer. Parts are
         * compared as numbers, missing parts and null count as 0: ("2.0", "2.1") > 0, ("2", "2.0")
         * == 0, ("10.1", "9.3") < 0.
         */
        public static int compareVersion(String a, String b) {
            // Trimmed text is split on literal dots; an empty string splits into one empty part,
            // which reads as 0.
            String[] partsA = (a != null) ? a.trim().split("\\.") : new String[0];
            String[] partsB = (b != null) ? b.trim().split("\\.") : new String[0];
            for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
                // Arguments are swapped, b before a, so a smaller a gives a positive result:
                // "2.10" against "2.9" ties at part 0, then compares 9 with 10, giving -1.
                int cmp = Long.compare(versionPart(partsB, i), versionPart(partsA, i));
                if (cmp != 0) {
                    return cmp;
                }
            }
            return 0;
        }

        private static long versionPart(String[] parts, int index) {
            // Keeps only the leading digits of a part: "2beta" reads as 2, and "beta" or a part
            // past the end reads as 0.
            String digits = (index < parts.length) ? parts[index].replaceFirst("^(\\d*).*$", "$1") : "";
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        }

        /**
         * "T.Brady" gives "T. Brady"; a dot already followed by a space or ending the text is kept.
         */
        public static String addSpacesAfterDots(String text) {
            // The lookahead matches any dot followed by a non-space, digits included, so "1.5"
            // becomes "1. 5".
            return (text != null) ? text.replaceAll("\\.(?=\\S)", ". ") : null;
        }
    }

    /***********************************************************************************************
     * DateTime:
     ***********************************************************************************************/
    public static class DateTime {

        public static Date midnightDate() {
            // Uses the current time and the device's time zone.
            return midnightDate(new Date());
        }

        /**
         * The start of the date's day in the local time zone.
         */
        public static Date midnightDate(Date date) {
            // The calendar takes the default zone and locale; clearing the four fields below keeps
            // year, month and day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        /**
         * Like Date.compareTo, with null before every date.
         */
        public static int compare(Date a, Date b) {
            if (a == null || b == null) {
                // With at least one null: both null gives 0, a null a gives -1, and a null b gives
                // 1.
                return (a == b) ? 0 : (a == null ? -1 : 1);
            }
            return a.compareTo(b);
        }

        /**
         * Null when the text is null or does not parse.
         */
        public static Date parseDate(String text, String format) {
            return parseDate(text, format, null);
        }

        /**
         * timeZone is an id such as "UTC"; null uses the local zone.
         */
        public static Date parseDate(String text, String format, String timeZone) {
            if (text == null) {
                return null;
            }
            try {
                // A new formatter per call, as in Str.formatDate; its default lenient parsing
                // accepts text that only begins with a match.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                if (timeZone != null) {
                    // An unknown zone id gives GMT, as TimeZone.getTimeZone does.
                    parser.setTimeZone(TimeZone.getTimeZone(timeZone));
                }
                return parser.parse(text);
            } catch (Exception e) {
                // Catches ParseException and the IllegalArgumentException from a bad pattern
                // alike.
                return null;
            }
        }

        public static String getFormatedDate(Date date, String format) {
            // The same as Str.formatDate, so a null date gives null.
            return Str.formatDate(date, format);
        }

        /**
         * Milliseconds since midnight for a time of day such as "7:05 PM", "19:05" or "19:05:30";
         * 0 for null or text that does not parse.
         */
        public static long getTimeFromString(String time) {
            // The order matters because parsing stops at the end of a match and ignores the rest:
            // "H:mm" on "19:05:30" would drop the seconds, and on "7:05 PM" would drop the PM.
            for (String format : new String[] { "h:mm a", "H:mm:ss", "H:mm" }) {
                // Parsing in UTC puts the time on the first day of the epoch with no offset, so
                // getTime is the time since midnight: "19:05" gives 68700000.
                Date date = parseDate(time, format, "UTC");
                if (date != null) {
                    return date.getTime();
                }
            }
            return 0;
        }

        public static Date addMillisToDate(Date date, int millis) {
            // The int is widened before the addition, so the sum does not overflow; a negative
            // value moves the date back.
            return new Date(date.getTime() + millis);
        }

        /**
         * Walking minutes for a duration in milliseconds, rounded up: 90000 gives "2".
         */
        public static String getWalkMins(long millis) {
            // Adding 59999 before the integer division rounds up: 60000 gives "1", 60001 gives
            // "2", and 0 gives "0".
            return String.valueOf((millis + 59999) / 60000);
        }
    }

    /***********************************************************************************************
     * JSON: each opt reader returns the default for a null object, a missing key or JSON null.
     ***********************************************************************************************/
    public static class JSON {

        private static boolean isMissing(JSONObject json, String key) {
            // isNull is true both for an absent key and for JSON null; checking it first stops
            // org.json from returning text such as "null".
            return json == null || json.isNull(key);
        }

        public static String optString(JSONObject json, String key, String defaultValue) {
            // A non-string value comes back as its text, so a number 5 gives "5".
            return isMissing(json, key) ? defaultValue : json.optString(key, defaultValue);
        }

        /**
         * Blank text also gives the default.
         */
        public static String optStringTrimmed(JSONObject json, String key, String defaultValue) {
            String value = optString(json, key, null);
            // "  abc " gives "abc"; text that is all spaces gives the default.
            return (value != null && value.trim().length() > 0) ? value.trim() : defaultValue;
        }

        /**
         * A host or base URL, made to end with "/" so paths can be appended.
         */
        public static String optUrl(JSONObject json, String key, String defaultValue) {
            String value = optStringTrimmed(json, key, null);
            if (value == null) {
                return defaultValue;
            }
            // A value ending in "v1" is returned as "v1/"; one that already ends in "/" is kept.
            return value.endsWith("/") ? value : value + "/";
        }

        public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
            // org.json also accepts the strings "true" and "false"; other types give the default.
            return isMissing(json, key) ? defaultValue : json.optBoolean(key, defaultValue);
        }

        public static int optInt(JSONObject json, String key, int defaultValue) {
            // Numbers and numeric strings are coerced, so "12" gives 12 and a fraction is cut to
            // its integer part; text that is not a number gives the default.
            return isMissing(json, key) ? defaultValue : json.optInt(key, defaultValue);
        }

        public static long optLong(JSONObject json, String key, long defaultValue) {
            return isMissing(json, key) ? defaultValue : json.optLong(key, defaultValue);
        }

        public static double optDouble(JSONObject json, String key, double defaultValue) {
            return isMissing(json, key) ? defaultValue : json.optDouble(key, defaultValue);
        }

        public static float optFloat(JSONObject json, String key, float defaultValue) {
            // The default is widened to double and narrowed back, so it returns unchanged; read
            // values lose precision in the narrowing.
            return (float)optDouble(json, key, defaultValue);
        }

        /**
         * Colours as Colors.getColor reads them; an unreadable value gives the default.
         */
        public static int optHexColor(JSONObject json, String key, int defaultValue) {
            // A missing key or JSON null passes null to Colors.parse, which returns the default.
            return Colors.parse(optString(json, key, null), defaultValue);
        }

        public static int optHtmlColor(JSONObject json, String key, int defaultValue) {
            // Reads the same formats as optHexColor.
            return optHexColor(json, key, defaultValue);
        }

        /**
         * An ISO 8601 date-time; text that does not parse gives the default.
         */
        public static Date optIsoDate(JSONObject json, String key, Date defaultValue) {
            String value = optString(json, key, null);
            try {
                // Any exception from ISO8601.toDate gives the default.
                return (value != null) ? ISO8601.toDate(value) : defaultValue;
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * A number of seconds since 1970.
         */
        public static Date optUnixDate(JSONObject json, String key, Date defaultValue) {
            // Seconds are turned into milliseconds by multiplying by 1000, so 60 gives 60000; a
            // value that is present but not a number reads as 0 and gives the start of the epoch
            // instead of the default.
            return isMissing(json, key) ? defaultValue : new Date(json.optLong(key) * 1000);
        }

        /**
         * A time zone id such as "America/New_York".
         */
        public static TimeZone optTimeZone(JSONObject json, String key, TimeZone defaultValue) {
            String value = optString(json, key, null);
            // An unknown id yields GMT rather than the default, as TimeZone.getTimeZone does.
            return (value != null) ? TimeZone.getTimeZone(value) : defaultValue;
        }

        /**
         * The strings of an array value; a value that is not an array gives the default.
         */
        public static ArrayList<String> optStringList(JSONObject json, String key, ArrayList<String> defaultValue) {
            // optJSONArray returns null for a value that is not an array, so a string or object
            // also falls back to the default.
            JSONArray array = isMissing(json, key) ? null : json.optJSONArray(key);
            if (array == null) {
                return defaultValue;
            }
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                // Items are converted to their text, so numbers and booleans come back as strings.
                list.add(array.optString(i));
            }
            return list;
        }

        public static Set<String> optSet(JSONObject json, String key, Set<String> defaultValue) {
            ArrayList<String> list = optStringList(json, key, null);
            // Duplicates collapse and the order is lost in the HashSet.
            return (list != null) ? new HashSet<String>(list) : defaultValue;
        }

        /**
         * The array's raw values (JSON null becomes null); a null array gives an empty list.
         */
        @SuppressWarnings("unchecked")
        public static <T> List<T> optList(JSONArray array) {
            List<T> list = new ArrayList<T>();
            for (int i = 0; array != null && i < array.length(); i++) {
                Object value = array.opt(i);
                // The cast is unchecked, so a wrong element type surfaces as a ClassCastException
                // only where the caller uses the element; nested arrays and objects stay JSONArray
                // and JSONObject.
                list.add(value == JSONObject.NULL ? null : (T)value);
            }
            return list;
        }

        /**
         * The object's entries with their raw values; never null, empty when the key is missing.
         */
        public static Map<String, Object> optMap(JSONObject json, String key) {
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject object = isMissing(json, key) ? null : json.optJSONObject(key);
            if (object != null) {
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    // Values are stored as org.json returns them, so a JSON null is kept as
                    // JSONObject.NULL, not converted to null as optList does.
                    map.put(name, object.opt(name));
                }
            }
            return map;
        }

        /**
         * Parses a raw resource into a JSONObject or JSONArray; null when it cannot be read.
         */
        public static Object loadFromResource(Context context, int resId) {
            try (InputStream in = context.getResources().openRawResource(resId)) {
                // The "\A" delimiter makes the whole stream one token; an empty resource throws on
                // next() and returns null. nextValue returns whatever top-level value comes first,
                // so a bare string or number resource comes back as that type.
                return new JSONTokener(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).nextValue();
            } catch (Exception e) {
                CyneTorLog.e("Utils.JSON", "cannot load resource " + resId, e);
                return null;
            }
        }
    }
}
