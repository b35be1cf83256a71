/*
 * Static helpers for the checkout screens: reading and checking EditText text, building spans and
 * clickable links in TextViews, splitting, parsing and masking expiry dates, e-mail addresses and
 * phone numbers, and listing the regions a merchant accepts. Several methods build literal strings
 * at run time by calling decodeBytes with offsets read from the shared encodedData table, so the
 * table and those offsets must change together. Link helpers post VmeEvent objects to an event bus
 * when a span is tapped. Field-error helpers pair setError with a content description and an
 * accessibility event. Apart from the static table and decodeSeed, which the shown code only
 * reads, no state is kept between calls.
 */
package com.pelvinex.checkout.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Display;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.flow.events.FlowEventType;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.walletservices.external.common.BillingConstraints;
import com.pelvinex.checkout.model.walletservices.external.common.BillingRegion;
import com.pelvinex.checkout.model.walletservices.external.common.ExpirationDate;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;
import com.pelvinex.checkout.model.walletservices.external.common.ShippingConstraints;
import com.pelvinex.checkout.model.walletservices.external.common.ShippingRegion;
import com.pelvinex.checkout.model.walletservices.internal.common.MerchantConfig;
import com.pelvinex.checkout.widget.ClearableEditText;
import com.pelvinex.checkout.widget.TrimmedTextView;

import de.greenrobot.event.EventBus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CheckoutTextUtils {
    /**
     * Signed byte table that decodeBytes walks as a chain of deltas; several methods also read
     * single entries from it as offsets. Changing any entry changes every string rebuilt from it
     * and every offset taken from it.
     */
    private static final byte[] encodedData = {96, -61, 18, -108, -6, -18, 9, -8, -17, 8, -12, -47, -30, -6, 31, -1, -4, -28, 25,
            1, -7, -38, 33, -30, 13, 15, -8, -62, -30, 79, -3, -6, -13, 1, -11, -75, 80, -9, -83, 69, 1, 2, -19, -2, -6,
            9, -72, -18, -48, 42, -31, 73, -16, 14, -12, -10, -5, -72, 22, -30, -4, -16, -8, 45, 2, -56, 73, -61, -24,
            41, -1, -54, -1, -8, 35, -12, -15, -1, 9, -48, 37, -1, -9, -16, 15, -51, 47, -25, -2, 7, 0, -15, 2, -5, -82,
            83, -19, -3, -1, -11, -73, 76, -19, 13, -3, -14, 1, -11, -75, -50};
    /**
     * Plus 5, this is the startIndex for the mask string in maskEmail and maskPhoneNumber. It is
     * not final, so assigning it would change both masks.
     */
    private static int decodeSeed = 44;

    /**
     * Returns "" for a null view, so callers can use the result without a null check.
     */
    public static String getTrimmedText(EditText view) {
        return view == null ? "" : view.getText().toString().trim();
    }

    /**
     * With trim false the raw text is returned, leading and trailing spaces included.
     */
    public static String getText(EditText view, boolean trim) {
        return view == null ? "" : trim ? view.getText().toString().trim() : view.getText().toString();
    }

    /**
     * Compares each character with the next one. Because the loop stops at length - 1, an empty or
     * one-character string skips the loop and returns true. Example: "aaa" returns true; "aab"
     * differs at index 1 and returns false. A null text throws.
     */
    public static boolean isRepeatedChars(String text) {
        int i = 0;
        boolean allSame = true;
        while (i < text.length() - 1) {
            if (text.charAt(i) != text.charAt(i + 1)) {
                allSame = false;
                break;
            }
            i++;
        }
        return allSame;
    }

    public static boolean isMinimumLength(String text) {
        // Counts UTF-16 chars: "abcde" (5) fails and "abcdef" (6) passes. A null text throws.
        return text.length() >= 6;
    }

    public static boolean isWithinMaxLength(String text) {
        // A 32-char string passes and a 33-char one fails.
        return text.length() <= 32;
    }

    // Returns true as soon as a character other than a letter, a digit or one of !#$%&*?@ is found.
    public static boolean hasOnlyAllowedChars(String text) {
        // Stays false for an empty string, because the loop never runs.
        boolean foundDisallowed = false;
        boolean allowed;
        for (char c : text.toCharArray()) {
            // The switch marks the eight symbols as allowed. The range checks below can only set
            // allowed to true, never back to false, so a symbol keeps its mark.
            switch (c) {
                case '!':
                case '#':
                case '$':
                case '%':
                case '&':
                case '*':
                case '?':
                case '@':
                    allowed = true;
                    break;
                default:
                    allowed = false;
                    break;
            }
            // In ASCII, 97-122 are a-z, 65-90 are A-Z and 48-57 are 0-9. Letters outside ASCII,
            // such as accented ones, fall outside these ranges and count as disallowed.
            if (c < 97 || c > 122) {
                if (c < 65 || c > 90) {
                    if (c >= 48 && c <= 57) {
                        allowed = true;
                    }
                } else {
                    allowed = true;
                }
            } else {
                allowed = true;
            }
            // Example: "ab#1" returns false; "ab-1" stops at '-' and returns true.
            if (!allowed) {
                foundDisallowed = true;
                break;
            }
        }
        return foundDisallowed;
    }

    public static boolean hasRepeatedTriple(String text) {
        // Both history slots start as a space, so a text whose first character is a space returns
        // true at once. Example: "abbbc" returns true at the third b, while "abbc" returns false.
        char beforePrevious = ' ';
        char previous = ' ';
        boolean found = false;
        for (char c : text.toCharArray()) {
            if (c == previous && c == beforePrevious) {
                found = true;
                break;
            }
            beforePrevious = previous;
            previous = c;
        }
        return found;
    }

    /**
     * Slides a five-char window over other and checks whether the upper-cased text contains each
     * upper-cased window, so the match ignores case. Example: text "johnsmith1" and other "Smith"
     * match on the first window. A null other, or one shorter than five, returns false without
     * reading text; a null text with a long enough other throws.
     */
    public static boolean containsFiveCharOverlap(String text, String other) {
        int i = 0;
        boolean found = false;
        if (other != null && other.length() >= 5) {
            String upperText = text.toUpperCase();
            // The bound length - 4 visits start indexes 0 to length - 5, which is every full
            // five-char window.
            while (i < other.length() - 4) {
                if (upperText.contains(other.substring(i, i + 5).toUpperCase())) {
                    found = true;
                    break;
                }
                i++;
            }
        }
        return found;
    }

    public static void setErrorBackground(EditText view, boolean focused) {
        if (view != null) {
            int backgroundRes;
            // The white error drawable is used while focused and the grey one otherwise. A null
            // view is ignored.
            if (focused) {
                backgroundRes = R.drawable.com_pelvinex_checkout_edittext_white_error;
            } else {
                backgroundRes = R.drawable.com_pelvinex_checkout_edittext_grey_error;
            }
            view.setBackgroundResource(backgroundRes);
        }
    }

    public static String buildCardNumberLabel(String cardNumber, String nickName, VisaActivity activity) {
        String label = "";
        // Returns "" unless both values are non-empty. The string resource gets cardNumber as its
        // first format argument and nickName as its second.
        if (!TextUtils.isEmpty(cardNumber) && !TextUtils.isEmpty(nickName)) {
            label = activity.getResources().getString(R.string.com_pelvinex_checkout_rc_card_number_no_nickname, new Object[]{cardNumber, nickName});
        }
        return label;
    }

    public static void setPreferencesLink(TextView view, VmeEvent eventType, Context context) {
        // The link runs from the first match of the anchor string to the end of the Preferences
        // text, not just over the anchor itself.
        SpannableString spannableString = new SpannableString(context.getResources().getString(R.string.com_pelvinex_checkout_tvSignIn_Preferences));
        String anchor = context.getResources().getString(R.string.com_pelvinex_checkout_tvSignIn_Preferences_linkify_anchor);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public final void onClick(View widget) {
                // Posts to the default EventBus, unlike setClickableLink, which posts through
                // EventBusHolder.INSTANCE.
                EventBus.getDefault().post(eventType);
            }

            public final void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super sets the link colour and underline from the paint; only the underline is
                // then turned off.
                ds.setUnderlineText(false);
            }
        };
        int i;
        try {
            i = spannableString.toString().indexOf(anchor);
            // A missing anchor gives -1 from indexOf and resets the start to 0, so the whole text
            // becomes the link. Example: for the text "Edit preferences" with anchor
            // "preferences", only index 5 to the end is linked.
            if (i < 0 || i > spannableString.toString().length()) {
                i = 0;
            }
        } catch (Exception e) {
            i = 0;
        }
        spannableString.setSpan(clickableSpan, i, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannableString);
        // A ClickableSpan only receives taps when LinkMovementMethod is installed on the view.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setClickableLink(TextView view, String linkText, VmeEvent eventType, FragmentActivity activity, AnalyticsSubject subject) {
        SpannableString spannableString = new SpannableString(view.getText());
        ClickableSpan clickableSpan = new ClickableSpan() {
            public final void onClick(View widget) {
                EventBusHolder.INSTANCE.post(eventType);
                // Besides posting the event, each tap sends a LINK_CLICK analytics event for
                // subject.
                AnalyticsTracker.sendActionEventForFragment(FlowEventType.LINK_CLICK, subject);
            }

            public final void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                // The hyperlink colour resource replaces the link colour that super set.
                ds.setColor(activity.getResources().getColor(R.color.com_pelvinex_checkout_global_font_hyperlink));
            }
        };
        // Only the first occurrence is linked. If linkText is absent, the text is set back without a
        // span, but the movement method is still installed.
        int start = spannableString.toString().indexOf(linkText);
        if (start != -1) {
            spannableString.setSpan(clickableSpan, start, linkText.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannableString);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setLegalLinks(TextView textview, VisaLocale locale, Context context) {
        // Removes every URLSpan already in the text, including those from earlier calls, before
        // the three policy links are added.
        textview.setText(removeUrlSpans(new SpannableString(textview.getText()), URLSpan.class));
        // Each policy phrase comes from a string resource compiled as a regular expression, so
        // regex metacharacters in a translated string change what matches. Every match links to
        // the URL that LocaleFormatter builds for locale.
        linkifyPattern(textview, Pattern.compile(context.getResources().getString(R.string.com_pelvinex_checkout_termsOfService)),
                LocaleFormatter.TERMS.format(locale));
        // Linkify adds plain URLSpans, and each pass is followed by a rebuild that swaps every
        // URLSpan in the text for the UrlSpanConverter result, before the next phrase is linked.
        textview.setText(replaceUrlSpans((Spanned) textview.getText(), URLSpan.class, new UrlSpanConverter()));
        linkifyPattern(textview, Pattern.compile(context.getResources().getString(R.string.com_pelvinex_checkout_privacyPolicy)),
                LocaleFormatter.PRIVACY.format(locale));
        textview.setText(replaceUrlSpans((Spanned) textview.getText(), URLSpan.class, new UrlSpanConverter()));
        linkifyPattern(textview, Pattern.compile(context.getResources()
                .getString(R.string.com_pelvinex_checkout_electronicCommunicationsPolicy)), LocaleFormatter.ELECTRONIC_COMMUNICATIONS_POLICY.format(locale));
        textview.setText(replaceUrlSpans((Spanned) textview.getText(), URLSpan.class, new UrlSpanConverter()));
    }

    public static void setPasswordField(EditText editText) {
        editText.setTypeface(Typeface.DEFAULT);
        editText.setTransformationMethod(new PasswordTransformationMethod());
    }

    private static void linkifyPattern(TextView textView, Pattern pattern, final String urlString) {
        // Linkify.addLinks receives no scheme and no match filter. The TransformFilter ignores the
        // matched text and returns urlString, so every match of pattern links to the same URL.
        decodeBytes(20, 55, encodedData[0] - 1);
        Linkify.addLinks(textView, pattern, null, null, new Linkify.TransformFilter() {
            public final String transformUrl(Matcher re, String message) {
                return urlString;
            }
        });
    }

    private static SpannableString removeUrlSpans(SpannableString spannable, Class<URLSpan> clazz) {
        // Covers the whole length and changes spannable in place; the same object is returned.
        for (URLSpan removeSpan : spannable.getSpans(0, spannable.length(), clazz)) {
            spannable.removeSpan(removeSpan);
        }
        return spannable;
    }

    private static SpannableString replaceUrlSpans(Spanned spanned, Class<URLSpan> clazz, UrlSpanConverter converter) {
        // Copies spanned, then replaces each span of clazz with converter.convert(span) at the
        // same start, end and flags, so the link keeps its place and its behaviour.
        SpannableString spannableString = new SpannableString(spanned);
        for (URLSpan urlSpan : spannableString.getSpans(0, spannableString.length(), clazz)) {
            int spanStart = spannableString.getSpanStart(urlSpan);
            int spanEnd = spannableString.getSpanEnd(urlSpan);
            int spanFlags = spannableString.getSpanFlags(urlSpan);
            spannableString.removeSpan(urlSpan);
            spannableString.setSpan(converter.convert(urlSpan), spanStart, spanEnd, spanFlags);
        }
        return spannableString;
    }

    public static boolean isBillingCountrySupported(IntentData intentData, String code) {
        // False when the intent data, its create response or its merchant config is missing. When
        // the config has no billing constraints the result is true, so any code passes.
        if (intentData == null || intentData.getIntentCreateResponse() == null || intentData.getIntentCreateResponse().getMerchantConfig() == null) {
            return false;
        }
        return intentData.getIntentCreateResponse().getMerchantConfig().getBillingConstraints() != null ? intentData.getIntentCreateResponse().getMerchantConfig().getBillingConstraints().isCountrySupportedForBilling(code) : true;
    }

    /**
     * Null or empty text returns null. Text of four or more chars that contains a decoded marker
     * is split on a decoded separator, which String.split reads as a regex; when the second part
     * has exactly two characters, another decoded string is put in front of it. Text of one to
     * three chars is split on the same separator whether or not it has the marker. A text of four
     * or more chars without the marker returns null.
     */
    public static String[] splitExpiration(String text) {
        String[] split;
        if (TextUtils.isEmpty(text)) {
            split = null;
        } else {
            if (text.length() >= 4) {
                byte marker = encodedData[74];
                if (text.contains(decodeBytes(marker, marker << 1, encodedData[0]))) {
                    split = text.split(decodeBytes(encodedData[22], encodedData[18] + 1, -encodedData[1]));
                    if (split.length >= 2 && split[1].length() == 2) {
                        split[1] = decodeBytes(encodedData[74] - 1, 67, encodedData[0]) + split[1];
                    }
                    return split;
                }
            }
            if (text.length() > 0 && text.length() < 4) {
                split = text.split(decodeBytes(encodedData[22], encodedData[18] + 1, -encodedData[1]));
            } else {
                split = null;
            }
        }
        return split;
    }

    public static SpannableString toBoldText(String s) {
        if (s == null || s.trim().equals("")) {
            return new SpannableString("");
        }
        SpannableString spannableString = new SpannableString(s);
        // The style is Typeface.BOLD. Blank input yields an empty SpannableString rather than
        // null.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        return spannableString;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().equals("");
    }

    public static boolean isEqualNullSafe(String o1, String o2) {
        // Reference equality covers two nulls or the same object. A null o1 with a non-null o2
        // returns false.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    public static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static void setFieldError(EditText view, String errorText) {
        // Delegates unchanged to applyFieldError.
        applyFieldError(view, errorText);
    }

    public static void applyFieldError(EditText view, String errorText) {
        // A null errorText clears the error and restores the content description from the view's
        // tag, which must be a CharSequence or the cast throws.
        if (errorText == null) {
            view.setError(null);
            view.setContentDescription((CharSequence) view.getTag());
            if ((view instanceof ClearableEditText) && ((ClearableEditText) view).isPrePopulated()) {
                ((ClearableEditText) view).setPrePopulatedFlag(true);
            }
        } else {
            if (view instanceof ClearableEditText) {
                ((ClearableEditText) view).setPrePopulatedFlag(false);
            }
            // The error text is drawn in white inside the error popup. It also becomes the content
            // description, and the accessibility event makes screen readers announce it.
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.WHITE);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(errorText);
            spannableStringBuilder.setSpan(foregroundColorSpan, 0, errorText.length(), 0);
            view.setError(spannableStringBuilder);
            view.setContentDescription(spannableStringBuilder);
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        }
    }

    public static String joinWithSeparator(ArrayList<String> list) {
        // Returns null, not "", for a null or empty list.
        if (list == null || list.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            stringBuilder.append((String) it.next());
            byte first = encodedData[74];
            // Both the length argument and the start value come from encodedData[74]. A separator
            // follows every element, the last one included, so the result ends with it.
            int start = first | 0x48;
            stringBuilder.append(decodeBytes(first, start, start - 2));
        }
        return stringBuilder.toString();
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // A null t throws NullPointerException here.
        t.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();
        printWriter.close();
        return "" + stackTrace;
    }

    public static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Never returns null: input that cannot be split gives an empty month and year. One part, or
     * more than two, sets only the month from part 0 and clears the year. An empty array from
     * splitExpiration would make split[0] throw ArrayIndexOutOfBoundsException.
     */
    public static ExpirationDate parseExpirationDate(String expiryDate) {
        ExpirationDate date = new ExpirationDate();
        String[] split = splitExpiration(expiryDate);
        if (split != null) {
            if (split.length == 2) {
                date.setMonth(split[0]);
                date.setYear(split[1]);
            } else {
                date.setMonth(split[0]);
                date.setYear("");
            }
        } else {
            date.setMonth("");
            date.setYear("");
        }
        return date;
    }

    public static Country[] getSortedRegions(MerchantConfig merchantConfiguration, boolean isBillingRegion) {
        Country.values();
        List<Country> arrayList = new ArrayList<>();
        if (isBillingRegion) {
            // merchantConfiguration must not be null. Missing constraints or regions give an empty
            // array, and a country code that appears twice stays twice.
            BillingConstraints billingConstraints = merchantConfiguration.getBillingConstraints();
            if (billingConstraints != null && billingConstraints.getAcceptedRegions() != null) {
                for (BillingRegion region : billingConstraints.getAcceptedRegions().getRegion()) {
                    arrayList.add(Country.fromCountryCode(region.getCountryCode()));
                }
            }
        } else {
            ShippingConstraints shippingConstraints = merchantConfiguration.getShippingConstraints();
            if (shippingConstraints != null && shippingConstraints.getAcceptedRegions() != null) {
                for (ShippingRegion region : shippingConstraints.getAcceptedRegions().getRegion()) {
                    arrayList.add(Country.fromCountryCode(region.getCountryCode()));
                }
            }
        }
        if (arrayList.size() > 0) {
            // Sorts by display name with String.compareTo, which is case-sensitive and ignores
            // locale collation.
            Collections.sort(arrayList, new Comparator<Country>() {
                public final int compare(Country item1, Country item2) {
                    return item1.getDisplayName().compareTo(item2.getDisplayName());
                }
            });
        }
        return arrayList.toArray(new Country[0]);
    }

    public static List<Country> getRegionList(MerchantConfig merchantConfig, boolean isBillingRegion) {
        // Arrays.asList returns a fixed-size list backed by the array, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(getSortedRegions(merchantConfig, isBillingRegion));
    }

    public static String stripCountryCode(String phoneNumber, Country selectedCountry) {
        // The number is returned unchanged when it is empty, contains one decoded string or
        // matches a decoded regex. Otherwise PhoneNumberUtils strips its separators, and if it
        // then starts with another decoded string, its first character is dropped.
        if (!(TextUtils.isEmpty(phoneNumber) || phoneNumber.contains(decodeBytes(encodedData[74], 53, encodedData[0])) || phoneNumber.matches(decodeBytes(encodedData[58] + 1, 71, encodedData[86])))) {
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
            if (phoneNumber.startsWith(decodeBytes(encodedData[74], encodedData[51] + 1, encodedData[0]))) {
                phoneNumber = phoneNumber.substring(1);
            }
            // The dialing code is removed only when the number starts with the selected country's
            // code. Only AUSTRALIA then gets a prefix put back.
            if (phoneNumber.startsWith(selectedCountry.dialingCode)) {
                // Example: with a dialing code of "1", the stripped number "15551234567" becomes
                // "5551234567".
                phoneNumber = phoneNumber.substring(selectedCountry.dialingCode.length(), phoneNumber.length());
                if (selectedCountry == Country.AUSTRALIA) {
                    phoneNumber = decodeBytes(encodedData[74], encodedData[39], encodedData[0]) + phoneNumber;
                }
            }
        }
        return phoneNumber;
    }

    public static SpannableStringBuilder buildLabeledText(String label, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString spannableString = new SpannableString(label);
        // SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at the start of the label join the LABEL
        // style, while text added after it stays unstyled.
        spannableString.setSpan(TrimmedTextView.SpanStyle.LABEL, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);
        // A decoded separator goes between the label and the unstyled text.
        builder.append(decodeBytes(encodedData[74], 85, 105));
        builder.append(text);
        return builder;
    }

    public static String parseYear(String year) {
        String shortYear = "";
        if (!TextUtils.isEmpty(year)) {
            try {
                // The value is trimmed, then taken modulo 2000. Values below 2000 pass unchanged,
                // so 25 stays 25. Values from 2000 to 3999 lose 2000, so a result below 10 has no
                // leading zero.
                shortYear = String.valueOf(Integer.parseInt(year.trim()) % 2000);
            } catch (NumberFormatException e) {
                decodeBytes(encodedData[90], encodedData[90] | 39, encodedData[74]);
                decodeBytes(-encodedData[52], (-encodedData[52]) | 69, encodedData[36]);
                e.getLocalizedMessage();
            }
        }
        return shortYear;
    }

    public static void setArrowIcon(Context context, TextView textView) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.com_pelvinex_checkout_icon_rightarrow);
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_forty_px);
        // setCompoundDrawables uses the drawable's own bounds, so they must be set first: forty-px
        // wide and high, pushed down by the five-px dimension (top five, bottom forty plus five).
        drawable.setBounds(0, context.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_five_px), context.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_forty_px), dimensionPixelSize + context.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_five_px));
        Drawable[] compoundDrawables = textView.getCompoundDrawables();
        // Only the end slot changes; the start, top and bottom drawables are kept.
        textView.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], drawable, compoundDrawables[3]);
    }

    public static void showSlideInMessage(FragmentActivity fragmentActivity, final RelativeLayout messageSlideIn, final TextView textViewSlideIn, final String errorMessageText) {
        final Animation loadAnimation = AnimationUtils.loadAnimation(fragmentActivity, R.anim.com_pelvinex_checkout_slide_in_to_out);
        messageSlideIn.setVisibility(View.VISIBLE);
        textViewSlideIn.setText(errorMessageText);
        messageSlideIn.startAnimation(loadAnimation);
        // The listener hides the container with GONE once the slide animation ends.
        loadAnimation.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationStart(Animation animation) {
            }

            public final void onAnimationRepeat(Animation animation) {
            }

            public final void onAnimationEnd(Animation animation) {
                messageSlideIn.setVisibility(View.GONE);
            }
        });
        // Focus and the window-state event let screen readers announce the message.
        textViewSlideIn.requestFocus();
        textViewSlideIn.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    public static float dpToPx(Context ctx, float dp) {
        // densityDpi / 160 is the scale factor. At 480 dpi, 10 dp becomes 3.0 * 10 = 30 px.
        return ctx.getResources().getDisplayMetrics().densityDpi / 160.0f * dp;
    }

    public static float pxToDp(Context ctx, float px) {
        // The inverse of dpToPx: 30 px at 480 dpi gives 10 dp.
        return px / (ctx.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }

    public static int getScreenWidth(FragmentActivity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        // Below API 13 the older Display.getWidth is used; later versions fill a Point from
        // getSize.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return defaultDisplay.getWidth();
        }
        Point point = new Point();
        defaultDisplay.getSize(point);
        return point.x;
    }

    public static String formatAddress(NewAddress address) {
        // A decoded separator is put only between parts that are present, so a missing field
        // leaves no leading or doubled separator. All three empty gives "", and a null address
        // throws.
        StringBuilder builder = new StringBuilder("");
        if (!TextUtils.isEmpty(address.getCity())) {
            builder.append(address.getCity());
        }
        if (!TextUtils.isEmpty(address.getStateProvinceCode())) {
            if (builder.length() > 0) {
                builder.append(decodeBytes(encodedData[74] - 1, encodedData[51], -encodedData[48]));
            }
            builder.append(address.getStateProvinceCode());
        }
        if (!TextUtils.isEmpty(address.getPostalCode())) {
            if (builder.length() > 0) {
                builder.append(decodeBytes(encodedData[74] - 1, encodedData[51], -encodedData[48]));
            }
            builder.append(address.getPostalCode());
        }
        return builder.toString();
    }

    public static String maskEmail(String email) {
        // Returns "" for an empty address or one that InputValidator rejects. The mask and the
        // separators below are strings rebuilt by decodeBytes.
        if (TextUtils.isEmpty(email) || !InputValidator.isValidEmail(email)) {
            return "";
        }
        String mask = decodeBytes(encodedData[74] - 1, -encodedData[35], decodeSeed + 5);
        StringBuilder stringBuilder = new StringBuilder();
        String[] split = TextUtils.split(email, decodeBytes(encodedData[74], 53, encodedData[0]));
        // Only the first two pieces of the split are used. When there are fewer than two, the
        // result is "".
        if (split != null && split.length > 1) {
            String localPart = split[0];
            if (!TextUtils.isEmpty(localPart)) {
                // A local part longer than four chars keeps its first two chars and its last one
                // around the mask; for example "jonathan" becomes "jo", the mask, then "n". A
                // shorter one keeps only its first char.
                if (localPart.length() > 4) {
                    stringBuilder.append(localPart.charAt(0)).append(localPart.charAt(1)).append(mask).append(localPart.charAt(localPart.length() - 1));
                } else {
                    stringBuilder.append(localPart.charAt(0)).append(mask);
                }
                stringBuilder.append(decodeBytes(encodedData[74], 53, encodedData[0]));
                String[] domainLabels = TextUtils.split(split[1], decodeBytes(encodedData[74] - 1, encodedData[18], encodedData[90]));
                // A domain that splits into a single label adds nothing after the separator.
                if (domainLabels != null && domainLabels.length > 1) {
                    for (int i = 0; i < domainLabels.length; i++) {
                        String domainLabel = domainLabels[i];
                        // Each non-empty domain label becomes its first char plus the mask. Empty
                        // labels are skipped along with their separator.
                        if (!TextUtils.isEmpty(domainLabel)) {
                            stringBuilder.append(domainLabel.charAt(0)).append(mask);
                            if (i != domainLabels.length - 1) {
                                stringBuilder.append(decodeBytes(encodedData[74], 71, encodedData[0]));
                            }
                        }
                    }
                }
            }
        }
        decodeBytes(encodedData[18] + 1, encodedData[90], encodedData[90] | 0x69);
        decodeBytes(encodedData[18], 58, 59);
        return stringBuilder.toString();
    }

    public static String maskPhoneNumber(String phoneNumber) {
        // Only numbers that AnswerFormatter rates VALID for Canada, the United States or Australia
        // are masked; all others give "".
        if (!TextUtils.isEmpty(phoneNumber) && (AnswerFormatter.validatePhone(phoneNumber, Country.CANADA).equals(AnswerFormatter.ValidationResult.VALID) || AnswerFormatter.validatePhone(phoneNumber, Country.UNITED_STATES).equals(AnswerFormatter.ValidationResult.VALID) || AnswerFormatter.validatePhone(phoneNumber, Country.AUSTRALIA).equals(AnswerFormatter.ValidationResult.VALID))) {
            String mask = decodeBytes(encodedData[74] - 1, -encodedData[35], decodeSeed + 5);
            StringBuilder stringBuilder = new StringBuilder();
            // Keeps the chars at indexes 0, 1, 5, 8 and 9, with the mask after index 1 and after
            // index 5. It reads up to index 9, so it needs a valid number of at least ten
            // characters.
            stringBuilder.append(phoneNumber.charAt(0)).append(phoneNumber.charAt(1)).append(mask).append(phoneNumber.charAt(5)).append(mask).append(phoneNumber.charAt(8)).append(phoneNumber.charAt(9));
            decodeBytes(encodedData[18] + 1, encodedData[90], encodedData[90] | 0x69);
            decodeBytes(encodedData[18], 58, 59);
            return stringBuilder.toString();
        }
        return "";
    }

    // True when the expiry month has passed or ends within the days of the current and the next month.
    public static boolean isExpiringSoon(String month, String year) {
        boolean expiringSoon = true;
        Calendar expiryEnd = Calendar.getInstance();
        // Integer.parseInt throws NumberFormatException for a non-numeric month or year. The year
        // is taken as a full calendar year.
        int expiryYear = Integer.parseInt(year);
        int expiryMonth = Integer.parseInt(month) - 1;
        Calendar expiryMonthStart = Calendar.getInstance();
        expiryMonthStart.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
        // The expiry end is the last day of the expiry month, and it keeps the current time of day
        // from Calendar.getInstance.
        expiryEnd.set(expiryYear, expiryMonth, expiryMonthStart.getActualMaximum(Calendar.DAY_OF_MONTH));
        Calendar now = Calendar.getInstance();
        long millisLeft = expiryEnd.getTimeInMillis() - now.getTimeInMillis();
        String currentMonth = String.valueOf(now.get(Calendar.MONTH) + 1);
        Calendar currentMonthStart = Calendar.getInstance();
        // The lengths of the current and next month are taken in the expiry year, not the current
        // year. This only makes a difference for February.
        currentMonthStart.set(Integer.parseInt(year), Integer.parseInt(currentMonth) - 1, 1);
        int daysInCurrentMonth = currentMonthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
        // In December the next month is 13. The lenient Calendar rolls that over to January of the
        // following year, which has 31 days.
        String nextMonth = String.valueOf(now.get(Calendar.MONTH) + 2);
        Calendar nextMonthStart = Calendar.getInstance();
        nextMonthStart.set(Integer.parseInt(year), Integer.parseInt(nextMonth) - 1, 1);
        int windowDays = daysInCurrentMonth + nextMonthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Returns false only when the end is still ahead and the whole days left, plus one, exceed
        // the window. Example: in April the window is 30 + 31 = 61, so 70 days left gives false,
        // while 40 days left, or a past expiry, gives true.
        return millisLeft >= 0L && millisLeft / 86400000L + 1L > windowDays ? false : expiringSoon;
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decodeBytes(int lengthOffset, int startValue, int startIndex) {
        byte[] data = encodedData;
        // The result has 36 - lengthOffset bytes. lengthOffset must be at most 35: a value of 36
        // makes result[0] throw, and a larger one gives a negative array size.
        byte[] result = new byte[(36 - lengthOffset)];
        // The first byte is 117 - startValue. Each later byte is the previous value plus the next
        // table entry plus 4, and the entries are read from index 109 - startIndex onward.
        int value = 117 - startValue;
        int index = 108 - startIndex;
        int position = 0;
        while (true) {
            index++;
            int next = position + 1;
            result[position] = (byte) value;
            if (next == result.length) {
                // The String(byte[], int hibyte) constructor with 0 maps each byte to a char from
                // 0 to 255. intern returns the canonical instance of the string.
                return new String(result, 0).intern();
            }
            value = (value + data[index]) + 4;
            position = next;
        }
    }
}
