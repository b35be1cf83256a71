/*
 * Looks up place suggestions and place details through the places service that ServiceProvider
 * supplies, and reports whether a country is one of four supported ones. autocompletePlaces sends
 * a query with the country and a session token, then hands the returned predictions to an
 * AutocompleteAdapter. fetchPlaceDetails sends a chosen prediction's place id, maps the result's
 * address components onto a NewAddress and posts it on the default EventBus as a
 * GooglePlacesDetailsSuccessEvent. Both requests use Retrofit callbacks, so results arrive after
 * the method has returned. The fixed request strings and compared type names are built at run time
 * by decode from the shared STRINGS_DATA table.
 */
package com.pelvinex.checkout.places;

import android.text.TextUtils;

import com.pelvinex.checkout.cards.AutocompleteAdapter;
import com.pelvinex.checkout.event.GooglePlacesDetailsSuccessEvent;
import com.pelvinex.checkout.foundation.core.GooglePlacesService;
import com.pelvinex.checkout.foundation.core.ServiceProvider;
import com.pelvinex.checkout.model.GooglePlacesAutocompleteResponse;
import com.pelvinex.checkout.model.GooglePlacesDetailsResponse;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;
import com.pelvinex.checkout.utils.Country;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Utility class to support Google Places API
 */
public class GooglePlacesHelper {

    /**
     * Byte table that decode reads as running deltas starting at indexKey + 4; single entries are
     * also read directly as keys, so changing any entry shifts both the decoded strings and the
     * keys derived from it.
     */
    private static final byte[] STRINGS_DATA = {94, -107, -32, 6, -14, -55, 19, 8, -44, 49, -42, -5, 24, 14, -42, -29, -10, 51,
            -55, -15, 27, -34, -5, 14, -21, -15, 20, 9, -49, 2, -17, 61, -58, -19, 60, -60, 19, -47, 0, 39, -10, -18,
            -7, -4, 7, -6, -21, 15, -21, -13, 2, 5, -9, -19, -18, -12, 1, -12, -4, -13, 57, -5, -10, -7, 13, -17, 7,
            -10, -18, 5, -7, -9, -15, -2, -11, -1, -16, -7, -4, 11, -25, 5, -19, 11, 0, -8, -23, 7, -2, -4, -19, 1, -23,
            11, -13, 7, 40, -3, -12, -5, 9, -9, -6, -20, 7, -20, -6, -9, 6, -4, -17, -3, -17, -11, -8, 13, -16, -9, 6,
            -4, -17, -3, -17, -11};

    /**
     * Simple class name, copied into a local by each callback's failure path.
     */
    private static final String logTag = GooglePlacesHelper.class.getSimpleName();

    public static void autocompletePlaces(String query, String locationCountry, String sessionToken, final AutocompleteAdapter adapter) {
        GooglePlacesService service = ServiceProvider.INSTANCE.getGooglePlacesService();
        byte b = STRINGS_DATA[38];
        // The fixed arguments are decoded on every call; the country argument is a decoded prefix
        // with locationCountry appended, and sessionToken is passed through unchanged. The call
        // returns at once, and success or failure runs later.
        service.getPlaceAutocomplete(decode(33, b, b), query, decode(65, 97, -STRINGS_DATA[2]), decode(67, STRINGS_DATA[17] - 1, 31) + locationCountry, sessionToken, new Callback<GooglePlacesAutocompleteResponse>() {
            // Per-callback table that only failure below reads.
            private final byte[] autocompleteMessageData = {57, 88, -56, -113, 46, 6, -2, 11, -1, -63, 54, 34, -5, 8, 8, 20, -77, 39,
                    21, -1, -9, -20, 77, 4, 21, -45, 58, 5, 1, -6, 18, 4, 9, 2, -1, 21, -9, -63, 56, 25, 20, 7, -43, 36,
                    17, 6, -70, 75, 19, 6, 3, 9, -50, -20};

            @Override
            public void success(GooglePlacesAutocompleteResponse googlePlacesAutocompleteResponse, Response response) {
                List<GooglePlacesAutocompleteResponse.GoogleAutocompletePredictions> predictions = googlePlacesAutocompleteResponse.getPredictions();
                // Passes the response's prediction list to the adapter as it is, with no copying
                // or filtering.
                adapter.setPredictions(predictions);
            }

            @Override
            public void failure(RetrofitError error) {
                String tag = logTag;
                // The output length, start index and start value all derive from table entry 28;
                // for example, a shift of 1 gives 47 bytes, reading from index 0 and a first byte
                // of 73.
                int shift = autocompleteMessageData[28] - 1;
                byte[] data = autocompleteMessageData;
                int length = 51 - shift * 4;
                byte[] out = new byte[length];
                int index = 4 - shift * 4;
                int value = shift * 2 + 71;
                int position = 0;
                // Builds the failure message from the encoded table
                while (true) {
                    int next = position + 1;
                    out[position] = (byte) value;
                    if (next == length) {
                        new String(out, 0).intern();
                        error.getLocalizedMessage();
                        // On any request failure the adapter receives null once the message bytes
                        // are built.
                        adapter.setPredictions(null);
                        return;
                    }
                    // Each further byte is the previous value plus the next table entry minus 6.
                    value = value + data[index] - 6;
                    index++;
                    position = next;
                }
            }
        });
    }

    public static void fetchPlaceDetails(GooglePlacesAutocompleteResponse.GoogleAutocompletePredictions autocompletePredictions) {
        GooglePlacesService service = ServiceProvider.INSTANCE.getGooglePlacesService();
        byte b = STRINGS_DATA[38];
        service.getPlaceDetails(decode(33, b, b), autocompletePredictions.getPlaceId(), new Callback<GooglePlacesDetailsResponse>() {
            private final byte[] detailsMessageData = {64, -54, 53, -99, 2, 46, 6, -2, 11, -1, -63, 54, 34, -5, 8, 8, 20, -77,
                    39, 21, -1, -9, -20, 77, 4, 21, -42, 39, 21, -13, 14, 9, 13, -77, 56, 25, 20, 7, -43, 36, 17, 6,
                    -70, 75, 19, 6, 3, 9, -50, -20, 46, 6, -2, 11, -1, -63, 54, 34, -5, 8, 8, 20, -77, 39, 21, -1, -9,
                    -20, 77, 4, 21, -42, 39, 21, -13, 14, 9, 13, -77, 56, 25, 20, 7, -43, 36, 17, 6, -70, 76, 1, 14, 9,
                    -1, 5, -48, -8, 57, 39, -13, 25, 7, 4, -51, -20};

            @Override
            public void success(GooglePlacesDetailsResponse placeDetails, Response response) {

                // Mapping happens only when the response is non-null, its status equals the
                // decoded expected value and the result is non-null; any other case takes the else
                // branch and posts no event.
                if (placeDetails != null && placeDetails.getStatus().equals(decodeMessage(detailsMessageData[2], detailsMessageData[9], detailsMessageData[89]).intern()) && placeDetails.getResult() != null) {

                    GooglePlacesDetailsResponse.GooglePlacesDetailsResult result = placeDetails.getResult();

                    NewAddress newAddress = new NewAddress();
                    // With no address components, an empty NewAddress is still posted.
                    if (result.getAddressComponents() != null && result.getAddressComponents().size() > 0) {

                        String streetNumber = "";
                        String streetName = "";

                        // Because of the else-if chain, a component whose types match several
                        // names sets only the first matching field in this order.
                        for (GooglePlacesDetailsResponse.GooglePlacesDetailsAddressComponent addressComponent : result.getAddressComponents()) {

                            List<String> types = addressComponent.getTypes();

                            if (types.contains(decode(83, STRINGS_DATA[39] - 1, STRINGS_DATA[20] - 1))) {
                                streetNumber = addressComponent.getShortName();
                            } else if (types.contains(decode(82, STRINGS_DATA[0] - 1, -STRINGS_DATA[21]))) {
                                streetName = addressComponent.getLongName();
                            } else if (types.contains(decode(76, 103, 31))) {
                                newAddress.setCity(addressComponent.getLongName());
                            } else if (types.contains(decode(83, 110, STRINGS_DATA[20] + 1))) {
                                newAddress.setLine3(addressComponent.getShortName());
                            } else if (types.contains(decode(65, 67, -STRINGS_DATA[55]))) {
                                newAddress.setStateProvinceCode(addressComponent.getShortName());
                            } else if (types.contains(decode(80, STRINGS_DATA[60], STRINGS_DATA[60] >>> 1))) {
                                newAddress.setPostalCode(addressComponent.getShortName());
                            }

                            // Line1 is recomputed after every component, so it reflects the number
                            // and name seen so far; an empty number leaves just the street name,
                            // otherwise it is number, a decoded separator, then name, as in "12"
                            // plus separator plus "Main".
                            newAddress.setLine1(TextUtils.isEmpty(streetNumber) ? streetName : streetNumber + decode(STRINGS_DATA[38], STRINGS_DATA[38], STRINGS_DATA[38] | 0x26) + streetName);
                        }

                    }

                    // The address is delivered only through this event; fetchPlaceDetails itself
                    // returns nothing to its caller.
                    EventBus.getDefault().post(new GooglePlacesDetailsSuccessEvent(newAddress));
                } else {
                    // On a status mismatch the message is built and the status read, but no event
                    // is posted, so subscribers get nothing.
                    String tag = logTag;
                    int shift = detailsMessageData[89] - 1;
                    decodeMessage(shift, shift | 0x2d, detailsMessageData[89] - 1).intern();
                    if (placeDetails != null) {
                        placeDetails.getStatus();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request likewise posts no event.
                String tag = logTag;
                byte b = detailsMessageData[31];
                int shift = detailsMessageData[89] - 1;
                decodeMessage(b, shift, shift).intern();
                error.getLocalizedMessage();
            }

            // Decodes a string from this callback's encoded table
            private String decodeMessage(int lengthKey, int indexKey, int valueKey) {
                byte[] data = detailsMessageData;
                // The output length is 55 - lengthKey and the first byte is valueKey * 8 + 71;
                // index advances before each read, so the first delta is data[indexKey + 5]. For
                // example, lengthKey 50 yields 5 bytes.
                int length = 55 - lengthKey;
                byte[] out = new byte[length];
                int value = (valueKey << 3) + 71;
                int index = indexKey + 4;
                int position = 0;
                while (true) {
                    int next = position + 1;
                    out[position] = (byte) value;
                    if (next == length) {
                        // String(byte[], int hibyte) with hibyte 0 turns each byte, taken as
                        // unsigned, into a char from 0 to 255.
                        return new String(out, 0);
                    }
                    index++;
                    value = data[index] + value - 6;
                    position = next;
                }
            }
        });
    }

    /**
     * Returns true only for the four listed countries; any other value, null included, gives
     * false.
     */
    public static boolean isSupported(Country country) {
        return (Country.UNITED_STATES.equals(country) || Country.CANADA.equals(country)
                || Country.AUSTRALIA.equals(country) || Country.NEW_ZEALAND.equals(country));
    }

    // Decodes a string from the class's encoded table
    private static String decode(int valueKey, int indexKey, int lengthKey) {
        // The output length is 39 - lengthKey (lengthKey 31 gives 8 chars); the first char is
        // valueKey + 32, and each next one subtracts the table entry and 6, reading from indexKey
        // + 4. The result is interned, so equal strings share one instance.
        int length = 39 - lengthKey;
        byte[] data = STRINGS_DATA;
        byte[] out = new byte[length];
        int last = length - 1;
        int index = indexKey + 4;
        int value = valueKey + 32;
        int position = 0;
        while (true) {
            out[position] = (byte) value;
            int next = position + 1;
            if (position == last) {
                return new String(out, 0).intern();
            }
            value = value - data[index] - 6;
            index++;
            position = next;
        }
    }

}
