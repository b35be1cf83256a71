/*
 * Checks the card and address rules directly, with no screen. In the cases shown,
 * AnswerFormatter's validators map empty text to MISSING, wrong characters to INVALID_FORMAT, and
 * other failures to a specific result. CardNumberValidator does the length and Luhn check, and
 * CardNumberMasker hides all but the last four digits. FormattingTextWatcher and
 * PhoneNumberFormatWatcher are attached to real EditTexts under Robolectric, so each check sees
 * the text the field ends up with. Country and VisaLocale lookups and CheckoutValidator's
 * shipping-country rule close the file, and the expiry cases are built from the current date, so
 * they hold whenever the test runs.
 */
package com.pelvinex.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.telephony.PhoneNumberUtils;
import android.widget.EditText;

import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.utils.AnswerFormatter;
import com.pelvinex.checkout.utils.AnswerFormatter.ValidationResult;
import com.pelvinex.checkout.utils.Country;
import com.pelvinex.checkout.utils.CardNumberMasker;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.FormattingTextWatcher;
import com.pelvinex.checkout.utils.PhoneNumberFormatWatcher;
import com.pelvinex.checkout.utils.VisaLocale;
import com.pelvinex.checkout.validation.CardNumberValidator;
import com.pelvinex.checkout.validation2.CheckoutValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

/**
 * The rules the card and address screens rest on: card number, CVV, expiry and nickname checks,
 * the card field formatters, phone and country formats.
 */
@RunWith(RobolectricTestRunner.class)
public class CardAndPhoneRulesTest {

    @Test
    public void cardNumberNeedsThirteenToSixteenDigitsAndTheLuhnSum() {
        // Luhn worked through: from the right, every second digit is doubled. Here the seven
        // doubled 1s give 14, the leading 4 doubles to 8, and the other eight 1s add 8, so the
        // total of 30 is a multiple of 10.
        assertTrue(CardNumberValidator.isValidCardNumber("4111111111111111"));
        // Only the last digit changes, which raises the sum to 31, so the check fails.
        assertFalse(CardNumberValidator.isValidCardNumber("4111111111111112"));
        // Thirteen digits, the shortest length accepted: the six doubled 2s give 24, and the 4
        // plus the other six 2s give 16, for a total of 40.
        assertTrue(CardNumberValidator.isValidCardNumber("4222222222222"));
        // Twelve digits, whose Luhn sum is 29, so this number fails on the sum as well as the
        // length.
        assertFalse(CardNumberValidator.isValidCardNumber("411111111116"));
        // Seventeen digits whose Luhn sum is 30, so only the length rejects it.
        assertFalse(CardNumberValidator.isValidCardNumber("41111111111111113"));
    }

    @Test
    public void cardNumberLengthFollowsTheBrand() {
        assertEquals(ValidationResult.VALID, AnswerFormatter.validateCardNumber("4111111111111111", CardBrand.VISA));
        assertEquals(ValidationResult.VALID, AnswerFormatter.validateCardNumber("378282246310005", CardBrand.AMEX));
        // The same 15-digit number that passes as AMEX fails as VISA, so the allowed length
        // depends on the brand.
        assertEquals(ValidationResult.INVALID, AnswerFormatter.validateCardNumber("378282246310005", CardBrand.VISA));
        // The length is right but the Luhn sum is wrong, which gives INVALID rather than a format
        // error.
        assertEquals(ValidationResult.INVALID, AnswerFormatter.validateCardNumber("4111111111111112", CardBrand.VISA));
        // A space gives INVALID_FORMAT rather than merely a short number.
        assertEquals(ValidationResult.INVALID_FORMAT, AnswerFormatter.validateCardNumber("4111 1111", CardBrand.VISA));
        assertEquals(ValidationResult.MISSING, AnswerFormatter.validateCardNumber("", CardBrand.VISA));
        // Brand names match regardless of case, and unknown names give INVALID rather than null.
        assertEquals(CardBrand.AMEX, CardBrand.getCardType("amex"));
        assertEquals(CardBrand.MASTERCARD, CardBrand.getCardType("MasterCard"));
        assertEquals(CardBrand.INVALID, CardBrand.getCardType("Diners"));
    }

    @Test
    public void cvvHasFourDigitsForAmexAndThreeForTheOthers() {
        assertEquals(ValidationResult.VALID, AnswerFormatter.validateCvv("1234", CardBrand.AMEX));
        // Three digits are too few for AMEX.
        assertEquals(ValidationResult.INVALID_CVV_LENGTH, AnswerFormatter.validateCvv("123", CardBrand.AMEX));
        // Other brands take three digits.
        assertEquals(ValidationResult.VALID, AnswerFormatter.validateCvv("123", CardBrand.DISCOVER));
        // A letter gives INVALID_FORMAT even though three characters is the right length for VISA.
        assertEquals(ValidationResult.INVALID_FORMAT, AnswerFormatter.validateCvv("12a", CardBrand.VISA));
        // With no known brand, even a well-formed code gives INVALID_CVV.
        assertEquals(ValidationResult.INVALID_CVV, AnswerFormatter.validateCvv("123", CardBrand.INVALID));
        assertEquals(ValidationResult.MISSING, AnswerFormatter.validateCvv("", CardBrand.VISA));
    }

    @Test
    public void expiryIsGoodThroughItsMonthAndAtMostTwentyYearsAhead() {
        Calendar now = Calendar.getInstance();
        // A two-digit year, as printed on a card: the last two digits of the current year.
        int year = now.get(Calendar.YEAR) % 100;
        int month = now.get(Calendar.MONTH) + 1;
        // Typed through the expiry formatter as four digits, month then year (month 4 gives 04
        // first), and the resulting text passes for the current month.
        assertEquals(ValidationResult.VALID, AnswerFormatter.validateExpiration(typed(FormattingTextWatcher.FormatStyle.EXPIRATION_DATE, 5,
                String.format(Locale.US, "%02d%02d", month, year))));
        // Builds last month, wrapping January back to December of the year before; a card is good
        // only through its month, so this one is EXPIRED.
        String lastMonth = month == 1 ? String.format(Locale.US, "12/%02d", year - 1) : String.format(Locale.US, "%02d/%02d", month - 1, year);
        assertEquals(ValidationResult.EXPIRED, AnswerFormatter.validateExpiration(lastMonth));
        // Month 13 fails even with a year that would otherwise be good.
        assertEquals(ValidationResult.INVALID_EXPIRATION_MONTH, AnswerFormatter.validateExpiration(String.format(Locale.US, "13/%02d", year + 1)));
        // Twenty-one years ahead is past the limit.
        assertEquals(ValidationResult.INVALID_EXPIRATION_YEAR, AnswerFormatter.validateExpiration(String.format(Locale.US, "01/%02d", year + 21)));
        // Raw digits with no separator are rejected, whereas the valid case above went through the
        // formatter first.
        assertEquals(ValidationResult.INVALID_FORMAT, AnswerFormatter.validateExpiration("1230"));
        assertEquals(ValidationResult.MISSING, AnswerFormatter.validateExpiration(""));
        // isExpiringSoon takes the month and the four-digit year as strings; the current month
        // counts as soon, and two years ahead does not.
        assertTrue(CheckoutTextUtils.isExpiringSoon(String.valueOf(month), String.valueOf(now.get(Calendar.YEAR))));
        assertFalse(CheckoutTextUtils.isExpiringSoon(String.valueOf(month), String.valueOf(now.get(Calendar.YEAR) + 2)));
    }

    @Test
    public void nicknameIsOptionalShortAndPlain() {
        // Commas, digits and spaces are allowed.
        assertEquals(ValidationResult.VALID, AnswerFormatter.validateNickname("Travel card, 2nd"));
        // Empty text reports MISSING, as in the other validators.
        assertEquals(ValidationResult.MISSING, AnswerFormatter.validateNickname(""));
        // Twenty-six letters exceed the length limit.
        assertEquals(ValidationResult.INVALID_NICKNAME, AnswerFormatter.validateNickname("abcdefghijklmnopqrstuvwxyz"));
        // Markup in angle brackets is a format error, not a length error.
        assertEquals(ValidationResult.INVALID_FORMAT, AnswerFormatter.validateNickname("<b>card</b>"));
    }

    @Test
    public void cardFieldsKeepTheirPrintedForm() {
        // Nineteen characters fit sixteen digits plus three group spaces.
        Field number = new Field(FormattingTextWatcher.FormatStyle.CARD_NUMBER, 19);
        // The input has dashes and seventeen digits.
        number.field.setText("41111111-1111-11119");
        // The dashes are dropped and the digits regrouped by four, and the seventeenth digit, a 9,
        // does not fit and is cut.
        assertEquals("4111 1111 1111 1111", number.field.getText().toString());
        // getRawValue gives the digits without the spaces.
        assertEquals("4111111111111111", number.watcher.getRawValue());
        // The letter is dropped and the digits are cut at the four-character limit, leaving 1, 2,
        // 3, 4.
        assertEquals("1234", typed(FormattingTextWatcher.FormatStyle.SECURITY_CODE, 4, "12a345"));
        // With the flag set, the 15 digits are masked in groups of 4, 6 and 5, and the last four
        // stay readable.
        assertEquals("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022\u2022\u2022 \u20220005", CardNumberMasker.mask("378282246310005", true));
        String masked = CardNumberMasker.mask("4111111111111111", false);
        // Without the flag, the sixteen digits are masked in four groups of four, and only the
        // last group is shown.
        assertEquals("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 1111", masked);
        number.field.setText(masked);
        // Masked text set back into the field keeps its masked form.
        assertEquals(masked, number.field.getText().toString());
        // The raw value stays the earlier digits rather than taking on the bullets.
        assertEquals("4111111111111111", number.watcher.getRawValue());
    }

    @Test
    public void phoneLengthFollowsTheCountry() {
        // Ten US digits pass with brackets, a space and a dash.
        assertEquals(ValidationResult.VALID, AnswerFormatter.validatePhone("(415) 555-0100", Country.UNITED_STATES));
        // A leading +1 is accepted for Canada.
        assertEquals(ValidationResult.VALID, AnswerFormatter.validatePhone("+1 415 555 0100", Country.CANADA));
        // Seven digits are too few for a US number.
        assertEquals(ValidationResult.INVALID, AnswerFormatter.validatePhone("555-0100", Country.UNITED_STATES));
        // Australia accepts the same number with a leading 0 or in the +61 form.
        assertEquals(ValidationResult.VALID, AnswerFormatter.validatePhone("02 9374 4000", Country.AUSTRALIA));
        assertEquals(ValidationResult.VALID, AnswerFormatter.validatePhone("+61 2 9374 4000", Country.AUSTRALIA));
        // Eight digits without the leading 0 are too few.
        assertEquals(ValidationResult.INVALID, AnswerFormatter.validatePhone("2 9374 400", Country.AUSTRALIA));
        // Letters give INVALID_FORMAT.
        assertEquals(ValidationResult.INVALID_FORMAT, AnswerFormatter.validatePhone("call me", Country.UNITED_KINGDOM));
        // A number stripped of its dialing code still passes its country's check.
        for (Country country : new Country[]{Country.UNITED_STATES, Country.AUSTRALIA}) {
            String full = country == Country.AUSTRALIA ? "+61 2 9374 4000" : "+1 415-555-0100";
            // Removes the dialing code, +61 or +1, and leaves a local number that the validator
            // still passes.
            String local = CheckoutTextUtils.stripCountryCode(full, country);
            assertEquals(ValidationResult.VALID, AnswerFormatter.validatePhone(local, country));
        }
        // With a null last argument, format returns empty text for this input.
        assertEquals("", AnswerFormatter.format(RuntimeEnvironment.getApplication(), "555", null));
    }

    @Test
    public void phoneFieldFormatsNorthAmericanAndAustralianNumbers() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        // The watcher reformats the text as it is set, as it would during typing.
        field.addTextChangedListener(new PhoneNumberFormatWatcher(Country.UNITED_STATES));
        field.setText("4155550100");
        // US numbers gain dashes after the area code and the exchange, giving 415, 555, 0100.
        assertEquals("415-555-0100", field.getText().toString());
        EditText au = new EditText(RuntimeEnvironment.getApplication());
        au.addTextChangedListener(new PhoneNumberFormatWatcher(Country.AUSTRALIA));
        au.setText("0293744000");
        // Australian numbers are reformatted, though the test does not pin the exact grouping.
        assertNotEquals("0293744000", au.getText().toString());
        // Stripping the separators with Android's PhoneNumberUtils gives back the same ten digits.
        assertEquals("0293744000", PhoneNumberUtils.stripSeparators(au.getText().toString()));
        EditText gb = new EditText(RuntimeEnvironment.getApplication());
        gb.addTextChangedListener(new PhoneNumberFormatWatcher(Country.UNITED_KINGDOM));
        gb.setText("2079460000");
        // A UK number is left as typed.
        assertEquals("2079460000", gb.getText().toString());
    }

    @Test
    public void countriesAreTheServedOnesInAnyCase() {
        // Country codes also match in lower case, and unknown codes give null.
        assertEquals(Country.UNITED_KINGDOM, Country.fromCountryCode("gb"));
        assertNull(Country.fromCountryCode("XX"));
        // Language tags are read in underscore form, language then region.
        assertEquals(VisaLocale.FRENCH_CANADA, VisaLocale.fromLanguageTag("fr_CA"));
        // Canada with a language other than French falls back to English Canada.
        assertEquals(VisaLocale.ENGLISH_CANADA, VisaLocale.fromLocale(new Locale("de", "CA")));
        // A region outside those served falls back to English US.
        assertEquals(VisaLocale.ENGLISH_US, VisaLocale.fromLocale(Locale.GERMANY));
        VisaPaymentInfo served = paymentWithShippingCountry("gb");
        // The error count for a served country forms the baseline, whatever else the sparse
        // payment lacks.
        int servedErrors = CheckoutValidator.validate(served).getErrors().size();
        // After validation, the stored country code reads GB in upper case.
        assertEquals("GB", served.getVisaUserInfo().getShippingAddress().getTwoCharacterCountryCode());
        // An unknown country adds exactly one error over that baseline.
        assertEquals(servedErrors + 1, CheckoutValidator.validate(paymentWithShippingCountry("XX")).getErrors().size());
    }

    /**
     * Builds the smallest payment that reaches the shipping country: only the currency and country
     * are set, so the two validations above differ only in the country.
     */
    private static VisaPaymentInfo paymentWithShippingCountry(String country) {
        VisaPaymentInfo info = new VisaPaymentInfo();
        info.setCurrency("USD");
        VisaUserAddress address = new VisaUserAddress();
        address.setTwoCharacterCountryCode(country);
        VisaUserInfo user = new VisaUserInfo();
        user.setShippingAddress(address);
        info.setVisaUserInfo(user);
        return info;
    }

    /**
     * An EditText with its formatter attached, so setText runs the same formatting a user's typing
     * would.
     */
    private static final class Field {
        final EditText field = new EditText(RuntimeEnvironment.getApplication());
        final FormattingTextWatcher watcher;

        Field(FormattingTextWatcher.FormatStyle style, int maxLength) {
            // The watcher is given the field and the length limit, and it must also be added as a
            // listener, or setText would not reach it.
            watcher = new FormattingTextWatcher(field, style, maxLength);
            field.addTextChangedListener(watcher);
        }
    }

    /**
     * Returns the text a field shows after formatting, for checks that care only about the
     * outcome.
     */
    private static String typed(FormattingTextWatcher.FormatStyle style, int maxLength, String text) {
        Field f = new Field(style, maxLength);
        f.field.setText(text);
        return f.field.getText().toString();
    }
}
