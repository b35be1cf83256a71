/*
 * Venue server stand-in, part G: a plain billing stand-in for the checkout library's service (the
 * paths of VisaCheckoutEndpoints under the config's services base URL, its legal pages and 3-D
 * Secure pages) and for the places service it asks for address suggestions (under /maps/api).
 * Serves only the calls the library makes and keeps what it is sent: accounts (sign-up, password
 * reset, terms, the step-up question, a lock after three wrong passwords), cards, addresses and
 * intents, so the screens show it back. Sessions are the v-token header it hands out. It never
 * completes a payment: the purchase (the intent update) answers unpaid unless a test sets paid.
 */
package com.cynetor.venue;

import com.cynetor.venue.VenueServer.Call;
import com.cynetor.venue.VenueServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvinex.checkout.utils.ConfigStrings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class CheckoutRoutes {
    /** A test's own switch: the purchase answers paid. Off, it answers unpaid (402). */
    public static volatile boolean paid;
    /** How long a password-reset code lasts. */
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    private static final int MAX_WRONG = 3;
    private static final Random RANDOM = new Random();
    private static final Map<Call, String> NEW_TOKENS = Collections.synchronizedMap(new WeakHashMap<>());

    static void register(VenueServer server) {
        // Init: the merchant's status and config, the SDK versions the service takes, logs.
        server.on("GET", "/wallet-services-web/merchant", call -> ok(server, call, server.data("checkout_merchant").deepCopy().getAsJsonObject()));
        server.on("GET", "/mobile-sdk-version/", call -> {
            JsonObject android = new JsonObject();
            android.add("mcom", new JsonArray());
            android.getAsJsonArray("mcom").add(ConfigStrings.VISA_SDK_VERSION);
            JsonObject reply = new JsonObject();
            reply.add("android", android);
            return Reply.json(reply);
        });
        server.on("POST", "/logging/logEvent", call -> {
            state(server).getAsJsonArray("logs").add(call.json());
            return ok(server, call, status(200, "LOGGED", "logged"));
        });
        server.on("POST", "/marketing/v1/marketing/campaign/([^/]+)/events", call -> {
            JsonObject event = call.json();
            event.addProperty("campaign", call.group(1));
            state(server).getAsJsonArray("events").add(event);
            return ok(server, call, new JsonObject());
        });
        server.on("GET", "/consumer-api/v1/refreshvtoken", call -> ok(server, call, status(200, "REFRESHED", "session kept")));

        // Accounts: sign in, sign up, terms, step-up, forgot password.
        server.on("POST", "/consumer-api/v1/login", call -> login(server, call));
        server.on("POST", "/consumer-api/v1/account/ARMGUID", call -> enroll(server, call));
        server.on("POST", "/consumer-api/v1/account/ARMGUID/acceptedTermsAndConditions/service/vme", call -> acceptTerms(server, call));
        server.on("POST", "/consumer-api/v2/account/ARMGUID/challenge/verifyUserChallengeAnswer", call -> answerChallenge(server, call));
        server.on("POST", "/consumer-api/v1/lostPassword", call -> {
            JsonObject account = account(server, text(call.json(), "userName"));
            if (account == null) return fail(server, call, 404, "USER_NOT_FOUND", "no account with this user name");
            JsonObject reset = new JsonObject();
            reset.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
            reset.addProperty("expires", System.currentTimeMillis() + CODE_LIFETIME_MS);
            account.add("reset", reset); // the code "sent" to the user
            return ok(server, call, new JsonObject());
        });
        server.on("POST", "/consumer-api/v1/account/forgotPassword/verifyToken", call -> {
            JsonObject request = call.json();
            JsonObject account = account(server, text(request, "userName"));
            JsonObject reset = account == null ? null : account.getAsJsonObject("reset");
            if (reset == null) return fail(server, call, 404, "USER_NOT_FOUND", "no code was sent to this user");
            if (reset.get("expires").getAsLong() < System.currentTimeMillis()) return fail(server, call, 400, "CODE_EXPIRED", "the code has expired");
            if (!reset.get("code").getAsString().equals(text(request, "activationToken"))) return fail(server, call, 400, "CODE_MISMATCH", "the code does not match");
            account.remove("reset");
            session(server, call).addProperty("account", account.get("guid").getAsString());
            session(server, call).addProperty("state", "reset");
            return ok(server, call, loginStatus("SUCCESS"));
        });
        server.on("POST", "/consumer-api/v1/account/ARMGUID/resetPassword", call -> {
            JsonObject session = session(server, call);
            JsonObject account = sessionAccount(server, session, "reset");
            if (account == null) return fail(server, call, 401, "NOT_VERIFIED", "verify the code first");
            String password = text(call.json(), "newPassword");
            if (password == null || password.length() < 6 || password.length() > 32) return fail(server, call, 400, "INVALID_PASSWORD", "a password has 6 to 32 characters");
            if (password.equals(text(account, "password"))) return fail(server, call, 406, "SAME_PASSWORD", "the password must change");
            account.addProperty("password", password);
            account.addProperty("failedLogins", 0);
            session.addProperty("state", "anonymous");
            return ok(server, call, loginStatus("SUCCESS"));
        });

        // The wallet: intents (the purchase), addresses, cards.
        server.on("POST", "/wallet-services-web/xo/account/ARMGUID/intent", call -> createIntent(server, call));
        server.on("PUT", "/wallet-services-web/xo/intent/([^/]+)", call -> purchase(server, call));
        server.on("DELETE", "/wallet-services-web/xo/intent/([^/]+)", call -> {
            JsonObject intent = state(server).getAsJsonObject("intents").getAsJsonObject(call.group(1));
            if (intent == null) return fail(server, call, 404, "INTENT_NOT_FOUND", "no such intent");
            intent.addProperty("state", "cancelled");
            return ok(server, call, new JsonObject());
        });
        server.on("POST", "/wallet-services-web/account/ARMGUID/address", call -> saveAddress(server, call, null));
        server.on("PUT", "/wallet-services-web/account/ARMGUID/address/([^/]+)", call -> saveAddress(server, call, call.group(1)));
        server.on("DELETE", "/wallet-services-web/account/ARMGUID/address/([^/]+)", call -> remove(server, call, "shippingAddresses"));
        server.on("POST", "/wallet-services-web/pi/account/ARMGUID/paymentinstrument", call -> saveCard(server, call, null));
        server.on("PUT", "/wallet-services-web/pi/account/ARMGUID/paymentinstrument/([^/]+)", call -> saveCard(server, call, call.group(1)));
        server.on("DELETE", "/wallet-services-web/pi/account/ARMGUID/paymentinstrument/([^/]+)", call -> remove(server, call, "paymentInstruments"));

        // 3-D Secure: the issuer's page, then the service's return (POST) and callback pages.
        server.on("POST", "/wallet-services-web/xo/threeds/acs", call -> {
            JsonObject form = call.json();
            // A real issuer's access control server checks the card holder, for example with a
            // password or a one-time code, and answers with a signed PaRes. This page asks
            // nothing. On Confirm it posts back "Y:" followed by the posted payload, and purchase
            // later compares exactly that text with the intent's pareq.
            String pares = "Y:" + text(form, ConfigStrings.postDataField);
            return page("Card issuer", "<form method=\"post\" action=\"" + text(form, ConfigStrings.returnUrlField)
                    + "\"><input type=\"hidden\" name=\"PaRes\" value=\"" + pares + "\"><button>Confirm</button></form>");
        });
        server.on("POST", "/wallet-services-web/xo/threeds/return", call -> Reply.redirect(server.base() + "wallet-services-web/xo/threeds/callback?"
                + ConfigStrings.threeDsResponseParam + "=" + URLEncoder.encode(text(call.json(), "PaRes"), StandardCharsets.UTF_8)));
        server.on("GET", "/wallet-services-web/xo/threeds/callback", call -> page("3-D Secure", "Done."));
        // The real service serves the full legal documents. Here every page the pattern admits is
        // one generated sentence naming the page and the locale parameter.
        server.on("GET", "/legal/(terms|privacy|electronic-communications)", call -> page(call.group(1), "The " + call.group(1).replace('-', ' ')
                + " of the example checkout service (" + call.param("locale") + ")."));

        // The places service: suggestions as a user types, then the picked place's address.
        server.on("GET", "/maps/api/place/autocomplete/json", call -> {
            // The public places autocomplete call refuses a request without input
            // (INVALID_REQUEST) or without a valid key. Here no key is checked, and a missing
            // input reads as an empty string, which every description contains. Matching is a
            // plain case-insensitive substring test in the data file's order, with no ranking.
            String input = call.param("input") == null ? "" : call.param("input").toLowerCase();
            String components = call.param("components") == null ? "" : call.param("components");
            // Only the text after the last colon counts, so "country:us|country:ca" filters on
            // "ca" alone, where the public service allows both countries. With no components
            // parameter the country is the empty string, so only places whose countryCode is empty
            // match, where the public service would return places anywhere.
            String country = components.substring(components.lastIndexOf(':') + 1);
            JsonArray predictions = new JsonArray();
            for (JsonElement element : server.data("checkout_places").getAsJsonArray()) {
                JsonObject place = element.getAsJsonObject();
                if (place.get("description").getAsString().toLowerCase().contains(input) && text(place, "countryCode").equalsIgnoreCase(country)) {
                    // Each prediction carries only description and place_id, while the public
                    // service also sends fields such as terms, types and structured_formatting.
                    JsonObject prediction = new JsonObject();
                    prediction.add("description", place.get("description"));
                    prediction.add("place_id", place.get("place_id"));
                    predictions.add(prediction);
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
            reply.add("predictions", predictions);
            return Reply.json(reply);
        });
        server.on("GET", "/maps/api/place/details/json", call -> {
            JsonObject place = find(server.data("checkout_places").getAsJsonArray(), "place_id", call.param("placeid"));
            JsonObject reply = new JsonObject();
            reply.addProperty("status", place == null ? "NOT_FOUND" : "OK");
            if (place != null) {
                JsonObject result = new JsonObject();
                result.add("address_components", place.get("address_components"));
                reply.add("result", result);
            }
            return Reply.json(reply);
        });
    }

    /** A password signs in; three wrong ones in a row lock the account (423). */
    private static Reply login(VenueServer server, Call call) {
        JsonObject request = call.json();
        JsonObject account = account(server, text(request, "userName"));
        if (account == null) return fail(server, call, 401, "INVALID_CREDENTIALS", "wrong user name or password");
        if (account.get("failedLogins").getAsInt() >= MAX_WRONG) return fail(server, call, 423, "ACCOUNT_LOCKED", "too many attempts");
        if (!String.valueOf(text(request, "password")).equals(text(account, "password"))) {
            int failed = account.get("failedLogins").getAsInt() + 1;
            account.addProperty("failedLogins", failed);
            return failed >= MAX_WRONG ? fail(server, call, 423, "ACCOUNT_LOCKED", "too many attempts")
                    : fail(server, call, 401, "INVALID_CREDENTIALS", "wrong user name or password");
        }
        account.addProperty("failedLogins", 0);
        JsonObject session = session(server, call);
        session.addProperty("account", account.get("guid").getAsString());
        return ok(server, call, nextStep(session, account));
    }

    /** After the password or the step-up answer: the question first, then new terms, then signed in. */
    private static JsonObject nextStep(JsonObject session, JsonObject account) {
        if (account.has("challenge") && !"answered".equals(text(session, "challenge"))) {
            JsonObject reply = loginStatus("CHALLENGE");
            JsonObject info = account.getAsJsonObject("challenge").deepCopy();
            info.remove("answers");
            info.addProperty("smChallengeToken", "ch-" + Long.toHexString(RANDOM.nextLong()));
            info.addProperty("tmSessionId", "tm-" + session.get("token").getAsString());
            info.addProperty("eventId", "ev-" + Long.toHexString(RANDOM.nextLong()));
            info.addProperty("locale", text(account, "locale"));
            session.addProperty("state", "challenge");
            session.addProperty("challenge", info.get("smChallengeToken").getAsString());
            reply.add("challengeInfo", info);
            return reply;
        }
        if (account.getAsJsonArray("pendingTerms").size() > 0) {
            session.addProperty("state", "terms");
            JsonObject reply = loginStatus("ACCEPT_NEW_TERMS");
            reply.add("tcEntryInfo", account.getAsJsonArray("pendingTerms").deepCopy());
            return reply;
        }
        session.addProperty("state", "signedIn");
        return loginStatus("SUCCESS");
    }

    private static Reply answerChallenge(VenueServer server, Call call) {
        JsonObject request = call.json();
        JsonObject session = session(server, call);
        JsonObject account = sessionAccount(server, session, "challenge");
        if (account == null || !String.valueOf(text(request, "smChallengeToken")).equals(text(session, "challenge")))
            return fail(server, call, 401, "CHALLENGE_SESSION_ENDED", "no question is pending");
        JsonObject answers = account.getAsJsonObject("challenge").getAsJsonObject("answers");
        boolean right = request.has("answerList") && request.getAsJsonArray("answerList").size() == answers.size();
        if (right) {
            for (JsonElement element : request.getAsJsonArray("answerList")) {
                JsonObject answer = element.getAsJsonObject();
                right &= answers.has(text(answer, "subQuestionId"))
                        && answers.get(text(answer, "subQuestionId")).getAsString().equalsIgnoreCase(String.valueOf(text(answer, "answer")).trim());
            }
        }
        if (right) {
            session.addProperty("challenge", "answered");
            return ok(server, call, flat(nextStep(session, account)));
        }
        int wrong = (session.has("wrongAnswers") ? session.get("wrongAnswers").getAsInt() : 0) + 1;
        session.addProperty("wrongAnswers", wrong);
        if (wrong >= MAX_WRONG) {
            session.addProperty("state", "anonymous");
            return fail(server, call, 423, "CHALLENGE_LOCKED", "too many wrong answers");
        }
        return ok(server, call, flat(nextStep(session, account))); // the question again
    }

    /** The answer's reply carries the next question's fields at its top level. */
    private static JsonObject flat(JsonObject reply) {
        JsonObject info = (JsonObject) reply.remove("challengeInfo");
        if (info != null) info.entrySet().forEach(entry -> reply.add(entry.getKey(), entry.getValue()));
        return reply;
    }

    private static Reply acceptTerms(VenueServer server, Call call) {
        JsonObject account = sessionAccount(server, session(server, call), "terms");
        if (account == null) return fail(server, call, 401, "NOT_SIGNED_IN", "sign in first");
        JsonArray pending = account.getAsJsonArray("pendingTerms");
        JsonArray accepted = call.json().has("termsGUIDs") ? call.json().getAsJsonArray("termsGUIDs") : new JsonArray();
        for (JsonElement terms : pending) {
            if (find(accepted, "guid", text(terms.getAsJsonObject(), "guid")) == null)
                return fail(server, call, 400, "TERMS_NOT_ACCEPTED", "every new term must be accepted");
        }
        account.add("acceptedTerms", pending);
        account.add("pendingTerms", new JsonArray());
        session(server, call).addProperty("state", "signedIn");
        return ok(server, call, new JsonObject());
    }

    /** Sign-up: a new account under the email or mobile number, signed in at once. */
    private static Reply enroll(VenueServer server, Call call) {
        JsonObject user = call.json().getAsJsonObject("vuser");
        String userName = user == null ? null : text(user, "emailAddress") != null ? text(user, "emailAddress") : text(user, "mobileNumber");
        if (userName == null) return fail(server, call, 400, "USER_NAME_MISSING", "an email address or mobile number is needed");
        if (account(server, userName) != null) return fail(server, call, 409, "ACCOUNT_EXISTS", "an account with this user name exists");
        JsonObject account = new JsonObject();
        account.addProperty("guid", "acct-" + Long.toHexString(RANDOM.nextLong()));
        account.addProperty("userName", userName);
        for (String field : new String[] {"phoneNumber", "stateProvinceCode", "countryCode", "locale", "contactBySms"})
            if (user.has(field)) account.add(field, user.get(field));
        account.addProperty("failedLogins", 0);
        account.add("pendingTerms", new JsonArray());
        account.add("paymentInstruments", new JsonArray());
        account.add("shippingAddresses", new JsonArray());
        server.data("checkout_accounts").getAsJsonArray().add(account);
        JsonObject session = session(server, call);
        session.addProperty("account", account.get("guid").getAsString());
        session.addProperty("state", "signedIn");
        return ok(server, call, new JsonObject());
    }

    private static Reply createIntent(VenueServer server, Call call) {
        JsonObject account = signedIn(server, call);
        if (account == null) return fail(server, call, 401, "NOT_SIGNED_IN", "sign in first");
        JsonObject request = call.json();
        String id = "intent-" + Long.toHexString(RANDOM.nextLong());
        JsonObject intent = new JsonObject();
        intent.addProperty("account", account.get("guid").getAsString());
        intent.addProperty("state", "open");
        intent.add("request", request);
        state(server).getAsJsonObject("intents").add(id, intent);
        JsonObject config = server.data("checkout_merchant").getAsJsonObject().getAsJsonObject("merchantConfig").deepCopy();
        if (request.has("merchantConfig"))
            for (String key : request.getAsJsonObject("merchantConfig").keySet()) config.add(key, request.getAsJsonObject("merchantConfig").get(key));
        JsonObject reply = new JsonObject();
        reply.addProperty("intentId", id);
        reply.add("merchantConfig", config);
        reply.add("paymentInstruments", account.getAsJsonArray("paymentInstruments").deepCopy());
        reply.add("shippingAddresses", account.getAsJsonArray("shippingAddresses").deepCopy());
        reply.add("uiArt", server.data("checkout_merchant").getAsJsonObject().get("uiArt"));
        return ok(server, call, reply);
    }

    /** The purchase: a card that asks for 3-D Secure gets the issuer's page first; then unpaid unless paid is set. */
    private static Reply purchase(VenueServer server, Call call) {
        JsonObject intent = state(server).getAsJsonObject("intents").getAsJsonObject(call.group(1));
        JsonObject account = signedIn(server, call);
        if (intent == null || !"open".equals(text(intent, "state"))) return fail(server, call, 404, "INTENT_NOT_FOUND", "no open intent " + call.group(1));
        if (account == null || !text(intent, "account").equals(text(account, "guid"))) return fail(server, call, 401, "NOT_SIGNED_IN", "sign in first");
        JsonObject request = call.json();
        JsonObject card = find(account.getAsJsonArray("paymentInstruments"), "id", text(request, "paymentInstrumentId"));
        if (card == null) return fail(server, call, 400, "CARD_NOT_FOUND", "pick one of your cards");
        JsonObject reply = new JsonObject();
        if (card.has("threeDS") && card.get("threeDS").getAsBoolean()) {
            if (text(request, "paResPayload") == null) {
                String payload = "pareq-" + call.group(1) + "-" + text(card, "id");
                intent.addProperty("pareq", payload);
                JsonObject data = new JsonObject();
                data.addProperty("acsURL", server.base() + "wallet-services-web/xo/threeds/acs");
                data.addProperty("payload", payload);
                reply.addProperty("threeDSRequired", true);
                reply.add("threeDSData", data);
                return ok(server, call, reply);
            }
            if (!text(request, "paResPayload").equals("Y:" + text(intent, "pareq")))
                return fail(server, call, 403, "THREEDS_NOT_VERIFIED", "3-D Secure did not verify the card holder");
            reply.addProperty("threeDSApplied", true);
        }
        intent.add("update", request);
        if (!paid) return fail(server, call, 402, "PAYMENT_NOT_COMPLETED", "this stand-in completes no payment");
        intent.addProperty("state", "paid");
        return ok(server, call, reply);
    }

    private static Reply saveAddress(VenueServer server, Call call, String id) {
        JsonObject account = signedIn(server, call);
        if (account == null) return fail(server, call, 401, "NOT_SIGNED_IN", "sign in first");
        JsonObject request = call.json();
        JsonObject address = request.getAsJsonObject("address");
        for (String field : new String[] {"personName", "line1", "city", "postalCode", "countryCode"})
            if (address == null || text(address, field) == null || text(address, field).trim().isEmpty())
                return fail(server, call, 400, "ADDRESS_INVALID", field + " is required");
        JsonArray addresses = account.getAsJsonArray("shippingAddresses");
        JsonObject old = id == null ? null : find(addresses, "id", id);
        if (id != null && old == null) return fail(server, call, 404, "ADDRESS_NOT_FOUND", "no such address");
        JsonObject reply = new JsonObject();
        // Verification: a known place with the same street but other details is suggested back.
        JsonObject known = null;
        for (JsonElement element : server.data("checkout_places").getAsJsonArray())
            if (plain(text(element.getAsJsonObject().getAsJsonObject("address"), "line1")).equals(plain(text(address, "line1"))))
                known = element.getAsJsonObject().getAsJsonObject("address");
        boolean verified = known != null && plain(text(known, "postalCode")).equals(plain(text(address, "postalCode")))
                && plain(text(known, "city")).equals(plain(text(address, "city")));
        address.addProperty("verificationStatus", verified ? "VERIFIED" : address.has("addressVerificationStatusOverride") ? "CONSUMER_OVERRIDE" : "NOT_VERIFIED");
        if (request.has("validate") && request.get("validate").getAsBoolean() && !verified) {
            // Nothing is kept yet: the user picks the suggestion or the address as entered; an
            // address matching no known place can't be verified (422).
            if (known == null) return fail(server, call, 422, "ADDRESS_NOT_VERIFIED", "the address could not be verified");
            JsonObject suggestion = known.deepCopy();
            suggestion.add("personName", address.get("personName"));
            suggestion.add("phone", address.get("phone"));
            suggestion.addProperty("isDefault", false);
            JsonArray suggestions = new JsonArray();
            suggestions.add(suggestion);
            reply.add("suggestions", new JsonObject());
            reply.getAsJsonObject("suggestions").add("addresses", suggestions);
            reply.add("address", address);
            return ok(server, call, reply);
        }
        address.addProperty("id", id != null ? id : "addr-" + Long.toHexString(RANDOM.nextLong()));
        address.addProperty("accepted", true);
        keepDefault(addresses, address, old);
        reply.add("address", address);
        return ok(server, call, reply);
    }

    private static Reply saveCard(VenueServer server, Call call, String id) {
        JsonObject account = signedIn(server, call);
        if (account == null) return fail(server, call, 401, "NOT_SIGNED_IN", "sign in first");
        JsonObject request = call.json();
        JsonObject sent = request.getAsJsonObject("paymentInstrument");
        JsonArray cards = account.getAsJsonArray("paymentInstruments");
        JsonObject old = id == null ? null : find(cards, "id", id);
        if (sent == null || id != null && old == null) return fail(server, call, 404, "CARD_NOT_FOUND", "no such card");
        JsonObject card = old == null ? new JsonObject() : old.deepCopy();
        if (old == null) {
            String number = String.valueOf(text(sent, "accountNumber")).replaceAll("\\D", "");
            String brand = brand(number);
            if (brand == null || !luhn(number)) return fail(server, call, 400, "INVALID_CARD_NUMBER", "the card number is not valid");
            JsonObject type = new JsonObject();
            type.addProperty("cardBrand", brand);
            type.addProperty("cardType", "CREDIT");
            card.addProperty("id", "pi-" + Long.toHexString(RANDOM.nextLong()));
            card.add("paymentType", type);
            card.addProperty("lastFourDigits", number.substring(number.length() - 4));
            card.addProperty("accepted", true);
        }
        for (String field : new String[] {"nickName", "nameOnCard", "expirationDate", "isDefault"})
            if (sent.has(field)) card.add(field, sent.get(field));
        JsonObject expiry = card.getAsJsonObject("expirationDate");
        try {
            card.addProperty("expired", YearMonth.of(Integer.parseInt(text(expiry, "year")), Integer.parseInt(text(expiry, "month"))).isBefore(YearMonth.now()));
        } catch (RuntimeException e) {
            return fail(server, call, 400, "INVALID_EXPIRATION", "the expiration date is not valid");
        }
        if (card.get("expired").getAsBoolean()) return fail(server, call, 400, "CARD_EXPIRED", "the card has expired");
        JsonObject billing = request.has("newBillingAddress") ? request.getAsJsonObject("newBillingAddress") : null;
        if (billing == null && text(request, "billingAddressId") != null) billing = find(account.getAsJsonArray("shippingAddresses"), "id", text(request, "billingAddressId"));
        if (billing != null) {
            card.add("billingAddress", billing.deepCopy());
            card.add("billingAddressId", billing.has("id") ? billing.get("id") : request.get("billingAddressId"));
        }
        keepDefault(cards, card, old);
        JsonObject reply = new JsonObject();
        reply.add("paymentInstrument", card);
        return ok(server, call, reply);
    }

    private static Reply remove(VenueServer server, Call call, String list) {
        JsonObject account = signedIn(server, call);
        if (account == null) return fail(server, call, 401, "NOT_SIGNED_IN", "sign in first");
        JsonObject item = find(account.getAsJsonArray(list), "id", call.group(1));
        if (item == null) return fail(server, call, 404, "NOT_FOUND", "nothing with id " + call.group(1));
        account.getAsJsonArray(list).remove(item);
        return ok(server, call, new JsonObject());
    }

    /** Puts item in list (replacing old); one default at most, the first item being the default. */
    private static void keepDefault(JsonArray list, JsonObject item, JsonObject old) {
        boolean isDefault = list.size() == (old == null ? 0 : 1)
                || item.has("isDefault") && !item.get("isDefault").isJsonNull() && item.get("isDefault").getAsBoolean();
        if (isDefault) for (JsonElement other : list) other.getAsJsonObject().addProperty("isDefault", false);
        item.addProperty("isDefault", isDefault);
        if (old != null) list.set(indexOf(list, old), item);
        else list.add(item);
    }

    private static int indexOf(JsonArray list, JsonObject item) {
        for (int i = 0; i < list.size(); i++) if (list.get(i) == item) return i;
        return -1;
    }

    /**
     * The patterns are narrower or wider than the networks' real number ranges. The first takes
     * only 13 or 16 digits, though that network also issues 19-digit numbers. The second admits
     * every 2-series prefix from 2200 to 2799, wider than that network's 222100 to 272099. The
     * fourth leaves out the 644 to 649 and 622126 to 622925 ranges that network also uses.
     */
    static String brand(String number) {
        if (number.matches("4\\d{12}(\\d{3})?")) return "VISA";
        if (number.matches("(5[1-5]\\d{2}|2[2-7]\\d{2})\\d{12}")) return "MASTERCARD";
        if (number.matches("3[47]\\d{13}")) return "AMEX";
        if (number.matches("(6011|65\\d{2})\\d{12}")) return "DISCOVER";
        return null;
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    // ---- sessions, accounts and replies

    private static JsonObject state(VenueServer server) {
        return server.data("checkout_state").getAsJsonObject();
    }

    /** The caller's session, by the v-token it sends; a caller with none (or an unknown one) gets a new one. */
    private static JsonObject session(VenueServer server, Call call) {
        JsonObject sessions = state(server).getAsJsonObject("sessions");
        List<String> sent = call.headers.get("v-token");
        String token = NEW_TOKENS.containsKey(call) ? NEW_TOKENS.get(call) : sent == null || sent.isEmpty() ? null : sent.get(0);
        if (token == null || !sessions.has(token)) {
            token = "vt-" + Long.toHexString(RANDOM.nextLong());
            JsonObject session = new JsonObject();
            session.addProperty("token", token);
            session.addProperty("state", "anonymous");
            sessions.add(token, session);
            NEW_TOKENS.put(call, token); // the same session for the rest of this call
        }
        return sessions.getAsJsonObject(token);
    }

    private static JsonObject signedIn(VenueServer server, Call call) {
        return sessionAccount(server, session(server, call), "signedIn");
    }

    private static JsonObject sessionAccount(VenueServer server, JsonObject session, String state) {
        return state.equals(text(session, "state")) ? find(server.data("checkout_accounts").getAsJsonArray(), "guid", text(session, "account")) : null;
    }

    private static JsonObject account(VenueServer server, String userName) {
        for (JsonElement element : server.data("checkout_accounts").getAsJsonArray())
            if (element.getAsJsonObject().get("userName").getAsString().equalsIgnoreCase(String.valueOf(userName).trim())) return element.getAsJsonObject();
        return null;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement element : list)
            if (value != null && value.equals(text(element.getAsJsonObject(), key))) return element.getAsJsonObject();
        return null;
    }

    static String text(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? null : object.get(key).getAsString();
    }

    private static String plain(String text) {
        return text == null ? "" : text.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    private static JsonObject loginStatus(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static JsonObject status(int status, String code, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("status", status);
        object.addProperty("code", code);
        object.addProperty("message", message);
        return object;
    }

    /** A success carries no responseStatus; every reply hands back the caller's session token. */
    private static Reply ok(VenueServer server, Call call, JsonObject body) {
        Reply reply = Reply.json(body);
        reply.headers.put("v-token", session(server, call).get("token").getAsString());
        return reply;
    }

    private static Reply fail(VenueServer server, Call call, int status, String code, String message) {
        JsonObject body = new JsonObject();
        body.add("responseStatus", status(status, code, message));
        Reply reply = Reply.json(status, body);
        reply.headers.put("v-token", session(server, call).get("token").getAsString());
        return reply;
    }

    private static Reply page(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
