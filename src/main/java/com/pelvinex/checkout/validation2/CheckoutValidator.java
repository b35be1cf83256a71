/*
 * Checks a VisaPaymentInfo and collects every problem found into one ValidationErrors, rather than
 * stopping at the first. It also normalizes the input in place: currency, country and state codes
 * are uppercased, postal codes are cleaned, and merchant info gets defaults. validate drives the
 * run, sending each amount through checkAmount and each present address through validateAddress,
 * which calls the country and state checks. Merchant credentials are read from, and the profile
 * name can be written back to, the shared environment config in CheckoutSettings, so results
 * depend on that global state. Field names, patterns and messages are all built at run time by
 * decode from the class's byte table.
 */
package com.pelvinex.checkout.validation2;

import android.text.TextUtils;

import com.pelvinex.checkout.VisaMerchantInfo;
import com.pelvinex.checkout.VisaPaymentInfo;
import com.pelvinex.checkout.VisaUserAddress;
import com.pelvinex.checkout.VisaUserInfo;
import com.pelvinex.checkout.utils.Country;
import com.pelvinex.checkout.utils.CheckoutSettings;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

import java.math.BigDecimal;

/**
 * The Payment Info Validator Class. Used to validate the Payment Info.
 */
public final class CheckoutValidator {

    /**
     * @param info VisaPaymentInfo
     * @return ValidationErrors with or without errors indicated hasErrors
     */
    public static ValidationErrors validate(final VisaPaymentInfo info) {
        // The same errors object is returned on every path, so callers always get a non-null
        // result and test hasErrors.
        final ValidationErrors errors = new ValidationErrors();
        VisaMerchantInfo merchantInfo;
        String apiKey = null;
        String merchantProfile = null;

        // A null info yields exactly one error and skips all other checks, because the remaining
        // work sits in the else branch.
        if (info == null) {
            errors.addError(new ValidationError(decode(encodedStrings[52], encodedStrings[71],
                    encodedStrings[71] | 0x180), null, decode(encodedStrings[156], encodedStrings[71], 249)));
        } else {
            if (info.getCurrency() == null) {
                errors.addError(new ValidationError(decode(encodedStrings[61], encodedStrings[52],
                        encodedStrings[52] | 0x1b1), null, decode(encodedStrings[240], encodedStrings[188], 531)));
            } else {
                // A decoded substring is removed before the pattern test. The cleaned value is
                // uppercased and stored only when it matches and is non-empty. A value that fails
                // is reported in its cleaned form but left unchanged on info.
                String cur = info.getCurrency().replace(decode(encodedStrings[31], encodedStrings[121], 558), "");
                if (!cur.matches(decode(encodedStrings[52], encodedStrings[289], 453))) {
                    errors.addError(new ValidationError(decode(encodedStrings[61], encodedStrings[52],
                            encodedStrings[52] | 0x1b1), cur, decode(encodedStrings[63], encodedStrings[188],
                            encodedStrings[188] | 0x204)));
                } else if (!TextUtils.isEmpty(cur)) {
                    info.setCurrency(cur.toUpperCase());
                }
            }
            // Each amount is checked on its own and a null amount is skipped, so only the amounts
            // that are present can add errors.
            checkAmount(info.getTotal(), errors, decode(encodedStrings[9], encodedStrings[90],
                    encodedStrings[90] | 0x80));
            checkAmount(info.getSubtotal(), errors, decode(encodedStrings[61], -encodedStrings[40],
                    -encodedStrings[40] | 0x20));
            checkAmount(info.getShippingHandling(), errors, decode(encodedStrings[249], -encodedStrings[40], 573));
            checkAmount(info.getTax(), errors, decode(encodedStrings[8], encodedStrings[90],
                    encodedStrings[90] | 0x82));
            checkAmount(info.getDiscount(), errors, decode(encodedStrings[61], encodedStrings[89], 358));
            checkAmount(info.getGiftWrap(), errors, decode(encodedStrings[61], encodedStrings[81],
                    -encodedStrings[3]));
            checkAmount(info.getMisc(), errors, decode(encodedStrings[233], seed & 0x70, encodedStrings[31]));
            // Both addresses are optional, and each one present goes through the same
            // normalization and checks, adding to the shared error list.
            if (info.getVisaUserInfo() != null) {
                final VisaUserInfo userInfo = info.getVisaUserInfo();
                if (userInfo.getShippingAddress() != null) {
                    validateAddress(userInfo.getShippingAddress(), errors);
                }
                if (userInfo.getBillingAddress() != null) {
                    validateAddress(userInfo.getBillingAddress(), errors);
                }
            }
            merchantInfo = info.getVisaMerchantInfo();

            // Fall back to the configured merchant credentials when no merchant info was given
            if (CheckoutSettings.getEnvironmentConfig() != null) {
                // apiKey and merchantProfile stay null when no environment config is set, which
                // makes isBlank true below and stops the fallback.
                apiKey = CheckoutSettings.getEnvironmentConfig().getMerchantApiKey();
                merchantProfile = CheckoutSettings.getEnvironmentConfig().getMerchantProfileName();
            }
            // The fallback runs only when the caller gave no merchant info. A caller-supplied
            // object is not filled from the config key, even if its own key is blank.
            if (merchantInfo == null && !CheckoutTextUtils.isBlank(apiKey)) {
                merchantInfo = new VisaMerchantInfo();
                merchantInfo.setMerchantApiKey(apiKey);

                if (!CheckoutTextUtils.isBlank(merchantProfile)) {
                    merchantInfo.setExternalProfileId(merchantProfile);
                }
            }

            // Reached when neither the payment info nor the config supplied merchant data.
            if (merchantInfo == null) {
                errors.addError(new ValidationError(decode(encodedStrings[249], -encodedStrings[53], seed | 0x100),
                        null, decode(encodedStrings[132], encodedStrings[132] << 1, 403)));
            } else {
                if (CheckoutTextUtils.isBlank(merchantInfo.getMerchantApiKey())) {
                    errors.addError(new ValidationError(decode(encodedStrings[171], encodedStrings[31],
                            encodedStrings[31] | 0x220), null, decode(encodedStrings[132],
                            encodedStrings[132] << 1, 403)));
                } else {
                    // The key must be exactly 50 characters. A 49-character key takes the shorter
                    // branch and a 51-character key the longer one, and each adds one error whose
                    // detail ends in "50".
                    String apiKeyVal = merchantInfo.getMerchantApiKey();
                    final String fieldName = decode(encodedStrings[171], encodedStrings[31],
                            encodedStrings[31] | 0x220);
                    final String detailPrefix = decode(encodedStrings[132], -encodedStrings[91], 601);
                    if (apiKeyVal == null) {
                        apiKeyVal = "";
                    }
                    if (apiKeyVal.trim().equals("")) {
                        errors.addError(new ValidationError(fieldName, apiKeyVal,
                                detailPrefix + decode(encodedStrings[71], encodedStrings[156], encodedStrings[156])));
                    } else if (apiKeyVal.length() > 50) {
                        errors.addError(new ValidationError(fieldName, apiKeyVal, detailPrefix
                                + decode(encodedStrings[179], encodedStrings[156], encodedStrings[156] | 0x144)
                                + fieldName + decode(encodedStrings[50], encodedStrings[50] | 0x33,
                                encodedStrings[281]) + "50"));
                    } else if (apiKeyVal.length() < 50) {
                        errors.addError(new ValidationError(fieldName, apiKeyVal, detailPrefix
                                + decode(encodedStrings[289], encodedStrings[156], seed + 1)
                                + fieldName + decode(encodedStrings[50], encodedStrings[50] | 0x33, 261) + "50"));
                    }
                }

                // The profile id syncs both ways. A blank id on merchant info is filled from the
                // config value, which may itself be null. A non-blank id overwrites the config's
                // profile name, which changes what later calls to validate fall back to.
                if (CheckoutTextUtils.isBlank(merchantInfo.getExternalProfileId())) {
                    merchantInfo.setExternalProfileId(merchantProfile);
                } else if (CheckoutSettings.getEnvironmentConfig() != null) {
                    CheckoutSettings.getEnvironmentConfig()
                            .setMerchantProfileName(merchantInfo.getExternalProfileId());
                }

                // After this, any merchant info that reaches this branch carries a data level,
                // with SUMMARY as the default.
                if (merchantInfo.getDataLevel() == null) {
                    merchantInfo.setDataLevel(VisaMerchantInfo.MerchantDataLevel.SUMMARY);
                }

                // Null entries are skipped, and every invalid entry adds its own error, so a bad
                // brand listed twice gives two errors. The shipping and billing region loops below
                // follow the same rule.
                if (!CheckoutTextUtils.isEmptyList(merchantInfo.getAcceptedCardBrands())) {
                    for (final VisaMerchantInfo.AcceptedCardBrands brands :
                            merchantInfo.getAcceptedCardBrands()) {
                        if (brands != null &&
                                !VisaMerchantInfo.AcceptedCardBrands
                                        .isValidCardBrand(brands.toString())) {
                            errors.addError(new ValidationError(decode(encodedStrings[393], encodedStrings[188], 436),
                                    brands.toString(), decode(encodedStrings[179], -encodedStrings[91],
                                    encodedStrings[539])));
                        }
                    }
                }

                if (!CheckoutTextUtils.isEmptyList(merchantInfo.getAcceptedShippingRegions())) {
                    for (final VisaMerchantInfo.AcceptedShippingRegions regions :
                            merchantInfo.getAcceptedShippingRegions()) {
                        if (regions != null &&
                                !VisaMerchantInfo.AcceptedShippingRegions
                                        .isValidShippingRegion(regions
                                                .toString())) {
                            errors.addError(new ValidationError(decode(encodedStrings[171], -encodedStrings[40],
                                    -encodedStrings[40] | 0x145), regions.toString(),
                                    decode(-encodedStrings[32], -encodedStrings[91], -encodedStrings[32])));
                        }
                    }
                }

                if (!CheckoutTextUtils.isEmptyList(merchantInfo.getAcceptedBillingRegions())) {
                    for (final VisaMerchantInfo.AcceptedBillingRegions regions :
                            merchantInfo.getAcceptedBillingRegions()) {
                        if (regions != null &&
                                !VisaMerchantInfo.AcceptedBillingRegions
                                        .isValidBillingRegion(
                                                regions.toString())) {
                            errors.addError(new ValidationError(decode(encodedStrings[50], seed >>> 2, 585),
                                    regions.toString(), decode(-encodedStrings[18], -encodedStrings[91], 338)));
                        }
                    }
                }
            }
            decode(encodedStrings[289], -encodedStrings[53], 105);
        }
        return errors;
    }

    /**
     * Normalizes an address in place and checks it. Fields that are null or empty are left
     * untouched and are not checked.
     */
    private static void validateAddress(final VisaUserAddress address, final ValidationErrors errors) {
        // The code is uppercased before it is validated, so the stored value and the checked value
        // are the same.
        if (!TextUtils.isEmpty(address.getTwoCharacterCountryCode())) {
            address.setTwoCharacterCountryCode(address.getTwoCharacterCountryCode().toUpperCase());
            validateCountryCode(address.getTwoCharacterCountryCode(), errors);
        }

        // The postal code is only cleaned and uppercased; nothing here adds an error for it.
        if (!TextUtils.isEmpty(address.getPostalCode())) {
            address.setPostalCode(address.getPostalCode()
                    .replace(decode(encodedStrings[31], encodedStrings[121], 558), "").toUpperCase());
        }
        if (!TextUtils.isEmpty(address.getStateProvinceCode())) {
            address.setStateProvinceCode((address.getStateProvinceCode()).toUpperCase());
            // The state pattern is matched against the uppercased value.
            validateStateProvince(address.getStateProvinceCode(), errors);
        }
    }

    /**
     * The code is matched case-insensitively against the list from Country. The first hit
     * returns early; with no hit, exactly one error is added.
     */
    private static void validateCountryCode(final String countryCode, final ValidationErrors errors) {
        // An empty allowed list makes every non-empty code fail.
        final String[] allowedCountryCodes = Country.getAllowedCodes();

        for (String allowedCountryCode : allowedCountryCodes) {
            if (countryCode.equalsIgnoreCase(allowedCountryCode)) {
                return;
            }
        }

        errors.addError(new ValidationError(decode(encodedStrings[52], encodedStrings[188], 198), countryCode,
                decode(encodedStrings[179], encodedStrings[188], 278)));

    }

    private static void validateStateProvince(final String stateOrProvince, final ValidationErrors errors) {
        if (!stateOrProvince.matches(decode(encodedStrings[249], encodedStrings[289], seed | 0x10))) {
            errors.addError(new ValidationError(decode(encodedStrings[132], -encodedStrings[40], 317),
                    stateOrProvince, decode(-encodedStrings[53], -encodedStrings[40], 301)));
        }
    }

    /**
     * Adds at most one error per amount. A negative value such as -0.5 is reported only as
     * negative, and the scale test runs only for values that are not negative. 1.005 (scale 3)
     * fails, 10.50 (scale 2) passes, and 1E+3 (scale -3) passes too.
     */
    private static void checkAmount(final BigDecimal amount, final ValidationErrors errors, final String fieldName) {
        if (amount != null) {
            // compareTo returns -1 for values below zero, so zero itself passes.
            if (amount.compareTo(BigDecimal.ZERO) == -1) {
                errors.addError(new ValidationError(fieldName, amount.toString(),
                        decode(encodedStrings[50], -encodedStrings[91], 387)));
            } else if (amount.scale() > 2) {
                errors.addError(new ValidationError(fieldName, amount.toString(),
                        decode(encodedStrings[208], -encodedStrings[91], 149)));
            }
        }
    }

    /**
     * Shared source for every decoded string in this class. Its entries also serve directly as
     * arguments to decode.
     */
    private static final byte[] encodedStrings = {110, -49, 71, -112, -38, -9, 20, -12, 2, 4, 34, -35, -1, -3, -15,
            -1, 39, -27, -21, 5, -40, -4, -1, 2, -6, 6, 20, -20, -3, -3, -7, 0, -22, -2, -8, -1, 6, -6, 6, 30, -26,
            -14, 9, -9, 2, -6, 6, -51, 2, -1, 12, -10, 10, -23, 47, -38, -9, 20, -12, 2, 4, 7, -14, 14, -6, 6, -14,
            -7, 50, -48, 6, 29, -27, -21, -51, 2, -1, 12, -10, 10, -23, 38, -20, -13, -5, 11, -10, 12, 0, 41, 25,
            -36, -51, 2, -1, 12, -10, 10, -23, 88, -78, -9, 1, -2, 83, -67, -4, 68, -81, -3, 2, -8, 12, 4, -2, 0,
            67, -88, 14, 2, -10, 77, -66, -13, -3, -7, 6, -7, 83, -81, 14, -18, 16, -13, 7, -16, 14, -14, -2, 82,
            -66, -18, 12, 68, -81, -3, 2, -8, 12, 4, -2, 0, 25, 19, -46, -8, 51, -78, 28, -31, 71, -75, -19, 2, -1,
            12, -10, 10, -23, -31, -18, 13, 33, -49, 16, -14, 9, -20, -11, 17, 19, -25, -14, 14, -6, 6, -14, -7, 42,
            -38, 7, -10, -18, -25, 11, 7, -10, -7, 42, -38, 7, -10, -29, -11, -1, 9, -6, 6, 37, -35, -1, -3, -15,
            -1, 39, -27, -21, 5, -38, -9, 20, -12, 2, 4, 34, -45, -3, -7, 6, -7, 25, -39, -36, 3, -8, 7, 67, -85, 4,
            -1, 78, -77, -4, 0, 6, 44, 25, -38, -11, 15, -13, -7, 6, -7, -22, -2, -8, -1, 6, -6, 6, 20, -20, -3, -3,
            -7, 0, -38, -9, 20, -12, 2, 4, 67, -35, -40, -4, -1, 2, -6, 6, 70, -51, -20, -3, -3, -7, 0, -34, 18,
            -20, 14, 20, -35, 2, -8, 12, -6, 10, -3, 33, -45, 10, -2, -34, 18, -20, 14, 20, -35, 2, -8, 12, -6, 10,
            -3, 33, -45, 10, -2, 27, -38, -9, 20, -12, 2, 4, -45, -7, 6, -7, 1, -8, 53, -45, 10, -2, 27, -38, -9,
            20, -12, 2, 4, 13, -46, -29, -6, 77, -77, 6, -10, 6, -14, 11, 71, -18, -25, 11, 7, -10, -7, 42, -38, 7,
            -10, 28, -20, -13, -5, 11, -10, 12, 0, 41, 25, -49, -18, -25, 11, 7, -10, -7, 83, -42, -38, 7, -10, 78,
            -84, 10, -8, -7, 8, 7, 67, -79, -2, -6, 83, -67, -4, 68, -79, -8, 8, -1, -45, -7, 6, -7, 1, -8, 53,
            -45, 10, -2, 25, 19, -46, -8, 51, -78, 73, 2, -13, -37, -31, 72, 5, -8, -75, 25, -39, -36, 3, -8, 7, 67,
            -85, 4, -1, 78, -84, 10, -8, -4, -3, 57, 25, -14, -24, -28, -6, 18, -12, -38, -9, 20, -12, 2, 4, 34,
            -45, -3, -7, 6, -7, 57, 25, -53, -28, -1, 78, -78, 11, -14, -12, 88, -69, -2, 1, -7, -5, 11, -12, 75,
            -81, 3, 10, -3, -3, -15, -35, 2, -15, 28, -28, 16, -16, -12, -12, 2, 4, 2, -20, 10, -7, 0, 77, -83, 12,
            -15, -3, 8, -9, 57, 25, -38, -9, 20, -12, 2, 4, 67, -36, -31, -18, 13, 67, -35, -49, 16, -14, 9, 13,
            -46, -21, -24, 87, -77, 6, -10, 6, -14, 11, 71, -35, 18, 13, -28, -6, 18, -12, 25, -46, -21, -14, 9, 2,
            -20, 4, -4, -8, 88, -71, -4, 3, -8, 7, 67, -79, -2, -6, 83, -81, -3, 2, -8, 12, 4, -2, 0, -38, -9, 20,
            -12, 2, 4, 67, -52, -22, -2, -8, -1, 6, -6, 6, 70, -51, -20, -3, -3, -7, 0, -29, -11, 15};
    /**
     * Read when computing decode arguments but not assigned anywhere in this class.
     */
    private static int seed = 172;

    /**
     * Rebuilds a string of length+1 characters. The first byte is 109 - base, and each next byte
     * is the previous one minus buffer[location] minus one. The first read is at index 605 -
     * offset and the index advances by one each step. Arguments must keep every read inside
     * encodedStrings, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static String decode(final int length, final int base, final int offset) {
        final byte[] buffer = encodedStrings;
        final byte[] one = new byte[length + 1];
        int hash = 109 - base;
        int location = 604 - offset;
        for (int i = 0; ; i++) {
            location++;
            // The cast keeps only the low 8 bits. The String constructor with high byte 0 then
            // maps each byte to a char between 0 and 255.
            one[i] = (byte) hash;
            if (i == one.length - 1) {
                // Searched string is in the static pool and returns the shared object.
                return new String(one, 0).intern();
            }
            hash = hash - buffer[location] - 1;
        }
    }
}
