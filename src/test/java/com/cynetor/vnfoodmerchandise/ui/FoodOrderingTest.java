/*
 * Food and merchandise from the program's start, up to a placed order: browse stands, a stand's
 * menu, a product with modifiers, a variant and quantity, recommendations, the express pickup info,
 * placing the order with the stored card and its PIN, directions to a stand and the vendors
 * widgets.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.graphics.PointF;
import android.view.View;

import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.venue.FoodRoutes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// A tall screen, so that whole menus and carts are on it.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1800dp")
public class FoodOrderingTest {
    private FoodApp app;

    @Before
    public void launch() throws Exception {
        app = new FoodApp().launch();
        // A seat in section 130 is saved before any panel opens; the nearest-first order of stands
        // and the start of the directions route both follow from it.
        FoodApp.sitAt("130");
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Opens a stand's menu from a side-menu entry: it waits for the stands list, then for the
     * stand's name, then taps it. It returns only once the cart holds the stand's menu, because
     * the panel can be on top before its menu has loaded, and callers look up products in that
     * menu.
     */
    private MenuPanel openStand(String menuEntry, String stand) {
        app.menu(menuEntry);
        app.await(StandsPanel.class);
        // The name is awaited before the tap, because tap throws at once when the text is not on
        // screen.
        app.awaitText(stand);
        FoodApp.tap(app.top(), stand);
        MenuPanel menu = app.await(MenuPanel.class);
        FoodApp.until(() -> menu.cart.getMenu() != null);
        return menu;
    }

    @Test
    public void browseStandsNearestFirst() {
        app.menu("Express pickup");
        app.await(StandsPanel.class);
        app.awaitText("Taco Town");
        List<String> texts = FoodApp.texts(app.top());
        // Seated by section 130, Taco Town is the nearer walk, so its category comes first.
        assertTrue(texts.indexOf("MEXICAN") < texts.indexOf("GRILL"));
        // A stand's location line is shown in the list.
        assertTrue(texts.contains("located near section 112"));
        // The stands were asked for with the food and concessions filters; a substring match lets
        // the log entry carry more parameters.
        assertTrue(app.start.server.log().stream().anyMatch(r -> r.contains("v4/stands.json?product_type=Food&service_type=Concessions")));
    }

    @Test
    public void standMenuListsWhatCanBeOrdered() {
        MenuPanel menu = openStand("Express pickup", "Burger Barn");
        app.awaitText("Cheeseburger");
        List<String> texts = FoodApp.texts(menu);
        // The menu's categories appear as headings.
        assertTrue(texts.contains("BURGERS") && texts.contains("SIDES") && texts.contains("DRINKS"));
        assertTrue(texts.contains("$9.50"));
        // A product that the menu does not offer for ordering stays off the list.
        assertFalse(texts.contains("Veggie Burger"));
    }

    @Test
    public void productWithModifiers() {
        MenuPanel menu = openStand("Express pickup", "Burger Barn");
        FoodApp.tap(menu, "Cheeseburger");
        FoodProductPanel product = app.await(FoodProductPanel.class);
        // One unit is added first, so that Modify has a unit to work on, named "Cheeseburger 1".
        product.productDetailView.addBtnImage.performClick();
        FoodApp.tap(product, "Modify");
        app.awaitText("Cheeseburger 1");
        // Bacon is ticked on that unit.
        FoodApp.tap(product, "Bacon");
        // The unit's bacon shows checked, and the cart prices it in.
        View bacon = FoodApp.find(product, v -> v instanceof FoodProductPanel.ModifierView && FoodApp.texts(v).contains("Bacon"));
        android.widget.ImageView check = (android.widget.ImageView) FoodApp.find(bacon, v -> v instanceof android.widget.ImageView);
        // The checkmark is identified by the drawable resource it was created from, which the
        // Robolectric shadow records.
        assertEquals(com.cynetor.vnfoodmerchandise.R.drawable.checkmark_icon1_32x32_on,
                org.robolectric.Shadows.shadowOf(check.getDrawable()).getCreatedFromResId());
        // The cart's total is a float, so it is compared with a small tolerance; it includes the
        // bacon.
        assertEquals(11.0f, menu.cart.getTotalPrice(), 0.001f);
    }

    @Test
    public void aStandWithoutAMenuTodaySaysSoAndAsksOnce() {
        // Burger Barn serves no menu today.
        for (JsonElement stand : app.start.server.data("food_stands").getAsJsonArray())
            if (stand.getAsJsonObject().get("uuid").getAsString().equals("stand-burger"))
                stand.getAsJsonObject().add("stand_menus", new JsonArray());
        app.menu("Express pickup");
        app.await(StandsPanel.class);
        // The stand list comes from the changed data, so Burger Barn is still shown and can be
        // tapped.
        app.awaitText("Burger Barn");
        FoodApp.tap(app.top(), "Burger Barn");
        // The menu panel still opens, and it shows the server error text for the menu.
        app.await(MenuPanel.class);
        app.awaitText("Sorry, unable to connect to the server. Please check your connection. (menu)");
        // startsWith ignores any query string, and the count of exactly one shows that the empty
        // menu list was not asked for again.
        assertEquals(1, app.start.server.log().stream().filter(r -> r.startsWith("GET /v3/stands/stand-burger/stand_menus.json")).count());
    }

    @Test
    public void variantAndQuantity() {
        MenuPanel menu = openStand("Express pickup", "Burger Barn");
        FoodApp.tap(menu, "Fries");
        FoodProductGroupPanel group = app.await(FoodProductGroupPanel.class);
        app.awaitText("Large Fries");
        // The row is matched by its title view, so the taps go to that variant's own increment
        // button and not to another row's.
        View large = FoodApp.find(group, v -> v instanceof FoodProductGroupPanel.ProductVariantView
                && "Large Fries".contentEquals(((FoodProductGroupPanel.ProductVariantView) v).m_TitleView.getText()));
        ((FoodProductGroupPanel.ProductVariantView) large).m_CartIncButton.performClick();
        ((FoodProductGroupPanel.ProductVariantView) large).m_CartIncButton.performClick();
        // Two taps on the increment give a quantity of two.
        assertEquals(2, menu.cart.getTotalQuantity());
        // The header's cart button shows the cart total as its only text.
        assertEquals(List.of("$12.00"), FoodApp.texts(group.m_HeaderBar.cartButton));
    }

    /** Adds one soda from the menu list and checks out. */
    private MenuPanel sodaToCheckout(String stand) {
        MenuPanel menu = openStand("Express pickup", stand);
        View soda = FoodApp.find(menu, v -> v instanceof MenuPanel.FoodProductListItemView
                && "Soda".contentEquals(((MenuPanel.FoodProductListItemView) v).m_TitleView.getText()));
        ((MenuPanel.FoodProductListItemView) soda).m_CartIncButton.performClick();
        // The header's cart button starts checkout; the callers await the panels that follow.
        menu.m_HeaderBar.cartButton.performClick();
        return menu;
    }

    @Test
    public void recommendationsBeforeCheckout() {
        sodaToCheckout("Burger Barn");
        // The stand suggests what the cart lacks: the cheeseburger and the fries.
        app.await(com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationMenuPanel.class);
        app.awaitText("Cheeseburger");
        assertTrue(FoodApp.texts(app.top()).contains("Fries"));
        // List.contains needs an exact log entry here, unlike the substring checks on the stands
        // request.
        assertTrue(app.start.server.log().contains("POST /v3/orders/suggest"));
    }

    @Test
    public void removingARecommendedProductLeavesItOutOfTheCart() {
        MenuPanel menu = sodaToCheckout("Burger Barn");
        app.await(com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationMenuPanel.class);
        app.awaitText("Cheeseburger");
        FoodApp.tap(app.top(), "Cheeseburger");
        // A recommended product opens in the recommendation variant of the product panel.
        FoodProductPanel product = app.await(com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationProductPanel.class);
        product.productDetailView.removeBtnImage.performClick();
        // After the remove, only the soda counts, so the recommended cheeseburger did not stay in
        // the cart.
        assertEquals(1, menu.cart.getTotalQuantity());
    }

    @Test
    public void expressPickupInfoBeforeTheCart() {
        sodaToCheckout("Burger Barn");
        app.await(com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationMenuPanel.class);
        // Declining the suggestions moves checkout on to the express pickup info.
        FoodApp.tap(app.top(), "No Thanks");
        app.await(FoodExpressPickupInfoPanel.class);
        // The button's text is awaited first, because tap fails as soon as the text is missing.
        app.awaitText("Continue");
        FoodApp.tap(app.top(), "Continue");
        app.await(CartPanel.class);
    }

    @Test
    public void placeOrderWithTheStoredCardAndItsPin() throws Exception {
        // The stored card and the PIN in the settings are both in place before checkout; the
        // dialogs below are answered against this PIN.
        FoodApp.storedCard();
        Settings.getInstance().setUserCCPin("4321");
        sodaToCheckout("Burger Barn");
        app.await(com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationMenuPanel.class);
        FoodApp.tap(app.top(), "No Thanks");
        app.await(FoodExpressPickupInfoPanel.class);
        FoodApp.tap(app.top(), "Continue");
        CartPanel cart = app.await(CartPanel.class);
        // The total is the server's: 4.50 and 8% tax.
        app.awaitText("$4.86");
        // The email is typed straight into the cart's email field.
        cart.infoView.emailInfoView.editValueView.setText("fan@example.com");
        FoodApp.tap(cart, "Buy with Credit Card");
        // A wrong PIN asks again; the right one places the order.
        android.app.AlertDialog pin = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) FoodApp.find(pin.getWindow().getDecorView(), v -> v instanceof android.widget.EditText)).setText("1111");
        pin.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // A new dialog replacing the first one is the second PIN prompt.
        FoodApp.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != pin);
        // The wrong PIN sent no order to the server.
        assertFalse(app.start.server.log().contains("POST /v3/orders.json"));
        android.app.AlertDialog again = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) FoodApp.find(again.getWindow().getDecorView(), v -> v instanceof android.widget.EditText)).setText("4321");
        again.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait covers both the POST and the app's own orders list, which is null or empty
        // until the order is in.
        FoodApp.until(() -> app.start.server.log().contains("POST /v3/orders.json") && com.cynetor.vncore.data.stadium.Stadium.getInstance().getOrders() != null
                && !com.cynetor.vncore.data.stadium.Stadium.getInstance().getOrders().isEmpty());
        // No order existed before this one, so the first stored order is the one just placed.
        JsonObject stored = app.start.server.data("food_orders").getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("submitted", stored.get("state").getAsString());
        // The server's 486 cents is the $4.86 the cart showed.
        assertEquals(486, stored.get("total_amount_in_cents").getAsInt());
        assertEquals("fan@example.com", stored.get("email").getAsString());
        // Paid, the cart gives way to the order's card.
        app.await(com.cynetor.stadium.ui.cardpanels.PickupCardWidgetsPanel.class);
    }

    @Test
    public void directionsToAStand() {
        MenuPanel menu = openStand("Express pickup", "Taco Town");
        FoodApp.tap(menu, "Get Directions");
        // The way there starts from where the user is: here, their seat.
        app.await(com.cynetor.vnexplore.ui.ExploreQueryLocationPanel.class);
        // Select Seat takes the saved seat in section 130 as the route's start.
        FoodApp.tap(app.top(), "Select Seat");
        ContentPanel navigate = app.await(com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel.class);
        app.awaitText("Taco Town");
        // The route ends at the stand's place on its level.
        FoodApp.until(() -> ReflectionHelpers.getField(navigate, "m_Route") != null);
        List<RouteStep> steps = ReflectionHelpers.<Route>getField(navigate, "m_Route").getSteps();
        RouteStep last = steps.get(steps.size() - 1);
        assertEquals("level-1", last.getMap().getId());
        // PointF equality compares x and y, so the route must end exactly at the stand's point on
        // level-1.
        assertEquals(new PointF(1100, 900), last.getTo());
    }

    @Test
    public void vendorsWidgets() {
        app.menu("Vendors");
        app.await(VendorsWidgetsPanel.class);
        // Team Store is awaited before the texts are read, because texts only takes a snapshot of
        // what is on screen now.
        app.awaitText("Team Store");
        List<String> texts = FoodApp.texts(app.top());
        // The vendors panel lists both a food stand and a merchandise stand.
        assertTrue(texts.contains("Taco Town") && texts.contains("Pennant Cart"));
        FoodApp.tap(app.top(), "Team Store");
        MenuPanel menu = app.await(MenuPanel.class);
        // Team Store's menu holds merchandise, so Jersey and Cap are both shown.
        app.awaitText("Jersey");
        assertTrue(FoodApp.texts(menu).contains("Cap"));
    }

    @Test
    public void vendorsWidgetsWhenTheStandsCannotBeHad() {
        // A broken stand record makes the server fail the stands request.
        app.start.server.data("food_stands").getAsJsonArray().add(JsonNull.INSTANCE);
        // The vendors panel still opens when the stands request fails.
        app.menu("Vendors");
        app.await(VendorsWidgetsPanel.class);
        // In place of the stands it shows that express pickup is not available.
        app.awaitText("Express Pickup not available");
    }
}
