/*
 * Saves bitmaps as PNG files in an app-private directory and reads them back as drawables by
 * matching the start of each file name. Every directory and file name is produced at runtime by
 * decodeString from the shared encodedBytes table. Writers and the name builders append the same
 * tail segment, so names built by buildFileName and buildCardArtFileName line up with what
 * cacheBitmap and callers of writeBitmapFile store. All three loaders go through
 * loadFirstMatchingDrawable, and both clear methods go through deleteFilesWithPrefix. Both helpers
 * scan the directory returned by listCacheFiles.
 */
package com.pelvinex.checkout.cache;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.pelvinex.checkout.R;
import com.pelvinex.checkout.widget.ButtonParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Stores bitmaps in an app-private image directory and loads drawables back from it, falling back to bundled
 * resources where no cached image is found.
 */
public final class ImageCache {

    private static final byte[] encodedBytes = { 21, 37, -68, 9, -9, 13, -10, 18, 2, -4, 2, -17, 14, 5, -2, -17, -2, -66, 2, 7, -45, 0, 3, -3, 82, -83, 18, -21, 13, -5, 7, 71, -68, -21, 11, 13, -12, 4, 6, 67, -67, -5, 3, 2, -8, -4, -6, 1, 84, -66, -19, 1, 0, 5, 1, 78, -73, -4, 12, -6, 2, -33, -7, 7, -15, 11, -5, 7, 71, -83, 18, -21, 17, 1, 68, -68, -21, 11, 13, -12, 4, 6, 67, -67, 2, -17, 14, 68, -65, -17, -2, -24, -14, -21, 13, -5, 7, 71, -68, -21, 11, 13, -12, 4, 6, 67, -67, -5, 3, 2, -8, -4, -6, 1, 84, -66, -19, 1, 0, 5, 1, 78, -73, -4, 12, -6, 2, 69, -84, 5, 53, 19, -6, -41, -6, 7, 10, 68, -73, -4, 12, -6, 2, 43, 26, -18, 2, -1, 5, 2, 14, -4, -5, 3, 2, -8, -4, -6, 1, 21, -3, -19, 1, 0, 5, 1, -33, 79, -54, -19, -10, 18, 30, -37, 3, 2, -8, -4, -6, 1, 50, -51, 1, 0, 5, 1, 78, -70, -9, -6, 7, 10, -5, 3, 2, -8, -4, -6, 1, -33, -7, 7, -15, 11, -5, 7, 71, -83, 18, -21, 17, 1, 68, -68, -21, 11, 13, -12, 4, 6, 67, -67, -5, 3, 2, -8, -4, -6, 1, 84, -66, -19, 1, 0, 5, 1, 78, -73, -4, 12, -6, 2};
    /**
     * Mixed into several decodeString arguments, including the directory name, so changing it
     * renames the cache directory and strands files already written.
     */
    private static int offset = 103;

    /**
     * Saves an image to the cache directory under a fixed file name.
     * 
     * @param context Context to use in order to access the cache
     * @param bitmap Image to save to the cache.
     */
    public static void cacheBitmap(Context context, Bitmap bitmap) {
        // Same tail segment that buildFileName and buildCardArtFileName end with.
        String tail = decodeString(encodedBytes[21], encodedBytes[21]|0xB6, 40);
        // Same prefix as buildFileName and clearButtonCache use, so clearButtonCache removes this
        // file.
        StringBuilder fileName = new StringBuilder(decodeString(encodedBytes[130], -encodedBytes[168], (-encodedBytes[168])&0x5F))
                .append(tail);
        writeBitmapFile(context, bitmap, fileName.toString());
    }

    /**
     * FileOutputStream truncates any existing file of the same name, so saving again replaces the
     * image. Any exception is caught here, so callers get no sign that a write failed.
     */
    public static void writeBitmapFile(Context context, Bitmap bitmap, String fileName) {
        ContextWrapper cw = new ContextWrapper(context);
        // Must match the directory in listCacheFiles, or loaders will never see written files.
        // getDir creates the directory if it is absent.
        File dir = cw.getDir(decodeString(encodedBytes[130], encodedBytes[19], offset&0xBC), Context.MODE_PRIVATE);
        File file = new File(dir, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            decodeString(offset&0xBE, encodedBytes[74], -encodedBytes[133]);
            new StringBuilder(decodeString(encodedBytes[1], offset+4, encodedBytes[37])).append(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception exception) {
            decodeString(23, 179, encodedBytes[8]);
        }
    }

    /***
     * Load an image file from cache for the given width and height and return a BitmapDrawable for the Bitmap
     * loaded from the cache. If no image file is found, return null.
     */
    public static BitmapDrawable loadBitmapDrawable(Context context, int w, int h) {
        // Stays null when no file name starts with the built name, or when a listed file cannot be
        // opened.
        BitmapDrawable drawable = null;
        try {
            drawable = loadFirstMatchingDrawable(context, buildFileName(w, h));
        } catch (FileNotFoundException e) {
            decodeString(offset&0xB8, -encodedBytes[61], encodedBytes[72]);
        }
        return drawable;
    }

    /**
     * Looks up files under the card-art prefix rather than the button prefix. A portrait image is
     * rejected, and all card-art files are deleted so the next call falls straight back to the
     * bundled resource.
     */
    public static Drawable loadButtonBackground(Context context, ButtonParams.ButtonStyle style) {
        Drawable drawable;
        try {
            drawable = loadFirstMatchingDrawable(context, decodeString(encodedBytes[31]+1, 194, encodedBytes[172]+1));
            // For example, an intrinsic size of 300 wide by 500 high is rejected, while 500 by 300
            // or a square image is kept.
            if (drawable != null && drawable.getIntrinsicHeight() > drawable.getIntrinsicWidth()) {
                drawable = null; // force default assignment
                clearCardArt(context);
            }
            if (drawable == null) {
                if (style.equals(ButtonParams.ButtonStyle.NEUTRAL))
                    drawable = context.getResources()
                            .getDrawable(R.drawable.com_pelvinex_checkout_button_backround_left_neutral);
                else
                    drawable = context.getResources().getDrawable(R.drawable.com_pelvinex_checkout_button_backround_left);
            }
        } catch (FileNotFoundException e) {
            // Reached when a listed file disappears before FileInputStream opens it. The choice of
            // fallback is the same as the null path above.
            if (style.equals(ButtonParams.ButtonStyle.NEUTRAL))
                drawable = context.getResources()
                        .getDrawable(R.drawable.com_pelvinex_checkout_button_backround_left_neutral);
            else
                drawable = context.getResources().getDrawable(R.drawable.com_pelvinex_checkout_button_backround_left);
        }
        return drawable;
    }

    /**
     * Unlike loadButtonBackground, applies no orientation check to the cached image.
     */
    public static Drawable loadCardArt(Context context) {
        Drawable drawable;
        try {
            drawable = loadFirstMatchingDrawable(context, decodeString(encodedBytes[31]+1, 194, encodedBytes[172]+1));
            if (drawable == null) {
                drawable = context.getResources().getDrawable(R.drawable.com_pelvinex_checkout_card_art_default);
            }
        } catch (FileNotFoundException e) {
            drawable = context.getResources().getDrawable(R.drawable.com_pelvinex_checkout_card_art_default);
        }
        return drawable;
    }

    /**
     * Returns the first file in listFiles order whose name starts with the requested text. That
     * order is unspecified, so with several matching files the chosen one can vary.
     */
    private static BitmapDrawable loadFirstMatchingDrawable(Context context, String requestedFileName) 
            throws FileNotFoundException {
        
        File[] files = listCacheFiles(context);
        // listFiles returns null when the directory cannot be read, and this check turns that into
        // a plain miss.
        if (files != null && files.length > 0) {
            for ( int i=0; i < files.length; i++ ) {
                File file = files[i];
                if (file.getName().startsWith(requestedFileName)) {
                    Bitmap bitmap = BitmapFactoryInstrumentation.decodeStream(new FileInputStream(file));
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    decodeString(-encodedBytes[91], -encodedBytes[17], encodedBytes[172]+1);
                    return drawable;
                }
            }                
        }
        return null;
    }

    public static void clearButtonCache(Context context) {
        decodeString(encodedBytes[0]+1, encodedBytes[21], encodedBytes[21]);
        String requestedFileName = decodeString(encodedBytes[130], -encodedBytes[168], (-encodedBytes[168])&0x5F);
        deleteFilesWithPrefix(context, requestedFileName);
    }

    public static void clearCardArt(Context context) {
        decodeString(encodedBytes[0]+1, 138, encodedBytes[5]);
        String requestedFileName = decodeString(encodedBytes[31]+1, 194, encodedBytes[172]+1);
        deleteFilesWithPrefix(context, requestedFileName);
    }

    /**
     * Deletes every matching file and ignores the result of each delete call.
     */
    private static void deleteFilesWithPrefix(Context context, String prefix) {
        File[] files = listCacheFiles(context);
        if (files != null && files.length > 0) {
            for ( int i=0; i < files.length; i++ ) {
                File file = files[i];
                if (file.getName().startsWith(prefix)) {
                    if (file.getName().startsWith(prefix)) {
                        file.delete();
                    }
                }
            }
        }
    }

    private static File[] listCacheFiles(Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(decodeString(encodedBytes[130], encodedBytes[19], offset&0xBC), Context.MODE_PRIVATE);
        return directory.listFiles();
    }
        
    /**
     * Builds the name as prefix, separator, width, a second separator, height, then the shared
     * tail. The two separator calls differ only in their z argument, so they read different parts
     * of the table. For w=320 and h=48 the digits "320" and "48" sit between those segments.
     */
    public static String buildFileName(int w, int h) {
        StringBuilder key = new StringBuilder(decodeString(encodedBytes[130], -encodedBytes[168], (-encodedBytes[168])&0x5F))
                .append(decodeString(encodedBytes[180]-1, offset+5, encodedBytes[143]-1))
                .append(w)
                .append(decodeString(encodedBytes[180]-1, 195, encodedBytes[143]-1))
                .append(h)
                .append(decodeString(encodedBytes[21], encodedBytes[21]|0xB6, 40));
        return key.toString();
    }

    /**
     * Only the prefix part is used for lookups, so loadCardArt matches any file starting with it,
     * including this full name.
     */
    public static String buildCardArtFileName() {
        StringBuilder key = new StringBuilder(decodeString(encodedBytes[31]+1, 194, encodedBytes[172]+1))
                .append(decodeString(encodedBytes[21], encodedBytes[21]|0xB6, 40));
        return key.toString();
    }

    /**
     * Produces a string of 44-b bytes, so b must be below 44. The first byte is i+46, and each
     * later byte is the previous one minus encodedBytes[s], with s starting at 199-z. For b=40 the
     * result has 4 bytes and reads three table entries.
     */
    private static String decodeString(int i, int z, int b) {
        byte[] decodedBytes = new byte[44-b];
        byte[] array = encodedBytes;
        int s = 199-z;
        int j = i+46;
        for ( int x=0; ; x++ ) {
               decodedBytes[x] = (byte)(j);
               if ( x == (44-b) - 1 ) { break; }
               j -= array[s];
               s++;
              }
        // The deprecated hibyte constructor with 0 makes each char the unsigned low byte. intern
        // returns the canonical instance for repeated names.
        return new String(decodedBytes, 0).intern();
    }
}
