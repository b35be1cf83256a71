/*
 * Holds the descriptive fields shared by every variant of one menu item, read once from JSON with
 * defaults for anything missing. Modifier products are not parsed here; they are set afterwards
 * through the two setters, as a uuid map for lookup and as a list that keeps JSON order. The
 * default-modifier set is adjusted lazily each time it is read, using that list and the minimum
 * count. The setters must therefore run before getDefaultModifiers for the adjustment to take
 * effect.
 */
package com.cynetor.vncore.data.stadium;

import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ProductInfo {
    private String name;    // e.g. 'Pizza'
    private String categoryType;    // e.g.'PROTEIN'
    private String categoryName;    // e.g. 'BURGER TOPPINGS'
    private String specialType;     // e.g. 'BEER'
    private boolean serviceFee;
    private boolean alcohol;
    private boolean showQuantity;
    private String variantGroupName;        //e.g. "Choose your drink size:"
    private String variantSelectionText;    //e.g. "Select Size"
    private float defaultPrice;
    /**
     * Holds menu item uuids; escapeDefaultModifiers may replace this set.
     */
    private Set<String> defaultModifiers;   //uuid of default_modifiers
    /**
     * Is -1 when the key is absent, and escapeDefaultModifiers lowers it to the number of
     * available modifiers.
     */
    private int minModifiersCount;  //min length of default_modifiers must be
    private int maxModifiersCount;  //max length of default_modifiers must be

    private ArrayList<String> listImageUrls;
    private ArrayList<String> detailImageUrls;
    private String description;

    private Map<String, Product> productModifiers;
    private Product.List productModifiersList;

    public ProductInfo(JSONObject jInfo) {
        name = Utils.JSON.optString(jInfo,"name",null);
        categoryType = Utils.JSON.optString(jInfo,"category_type",null);
        categoryName = Utils.JSON.optString(jInfo,"category_name",null);
        specialType = Utils.JSON.optString(jInfo,"special_type",null);
        serviceFee = Utils.JSON.optBoolean(jInfo,"delivery_fee",false);
        alcohol = Utils.JSON.optBoolean(jInfo,"alcohol",false);
        showQuantity = Utils.JSON.optBoolean(jInfo,"show_quantity", false);
        variantGroupName = Utils.JSON.optString(jInfo,"variant_group_name",null);
        variantSelectionText = Utils.JSON.optString(jInfo,"variant_selection_text",null);
        // Cents are converted to units, so 1299 becomes 12.99; a missing key gives 0, which
        // ProductGroup treats as having no default price.
        defaultPrice = Utils.JSON.optInt(jInfo, "default_price_in_cents", 0)/100f;
        defaultModifiers = Utils.JSON.optSet(jInfo,"default_menu_item_uuids",new HashSet<String>());
        minModifiersCount = Utils.JSON.optInt(jInfo,"min_modifier_count", -1);
        maxModifiersCount = Utils.JSON.optInt(jInfo,"max_modifier_count", -1);
        listImageUrls = Utils.JSON.optStringList(jInfo, "menu_list_image_urls", new ArrayList<String>());
        detailImageUrls = Utils.JSON.optStringList(jInfo, "menu_detail_image_urls", new ArrayList<String>());
        description = Utils.JSON.optString(jInfo, "description", null);
    }

    public String getName() {
        return name;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getSpecialType() {
        return specialType;
    }

    public boolean isServiceFee() {
        return serviceFee;
    }

    public boolean isAlcohol() {
        return alcohol;
    }

    public boolean isShowQuantity() {
        return showQuantity;
    }

    public String getVariantGroupName() {
        return variantGroupName;
    }

    public String getVariantSelectionText() {
        return variantSelectionText;
    }

    /**
     * Runs the fix-up on every call, so the returned set and getMinModifiersCount can change after
     * this call; the caller receives the field itself, not a copy.
     */
    public Set<String> getDefaultModifiers() {
        escapeDefaultModifiers();
        return defaultModifiers;
    }

    public int getMaxModifiersCount() {
        return maxModifiersCount;
    }

    public int getMinModifiersCount() {
        return minModifiersCount;
    }

    public float getDefaultPrice() {
        return defaultPrice;
    }

    public ArrayList<String> getListImageUrls() {
        return listImageUrls;
    }

    public ArrayList<String> getDetailImageUrls() {
        return detailImageUrls;
    }

    public Map<String, Product> getProductModifiers() {
        return productModifiers;
    }

    public void setProductModifiers(Map<String, Product> productModifiers) {
        this.productModifiers = productModifiers;
    }

    public void setProductModifiersList(Product.List productModifiersList) {
        this.productModifiersList = productModifiersList;
    }

    public Product.List getProductModifiersList() {
        return productModifiersList;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Falls back to categoryName when categoryType is null or empty, so the result can still be
     * null.
     */
    public String getCategoryString() {
        if ((categoryType != null) && (categoryType.length() > 0))
            return categoryType;
        else
            return categoryName;
    }

    /*
    * if min_modifier_count=2 => 0 and 1 must be in default_menu_item_uuids
    * But if default_menu_item_uuids is empty, select first modifiers
    */
    private void escapeDefaultModifiers() {
        // Without a modifier list nothing changes, and the set read from JSON is returned as it
        // is.
        if (productModifiersList != null) {
            // Clamps the minimum to the number of modifiers that exist: min 5 with 3 modifiers
            // becomes 3. This also keeps the index loop below inside the list.
            if (minModifiersCount > productModifiersList.size())
                minModifiersCount = productModifiersList.size();
            if (minModifiersCount > 0) {
                // A partial default set is discarded rather than topped up. With min 2 and
                // defaults {a}, the set is emptied and refilled with the uuids of the first two
                // modifiers, which may not include a.
                if (defaultModifiers.size() < minModifiersCount)
                    defaultModifiers = new HashSet<>();
                if (defaultModifiers.size() == 0) {
                    for (int idx = 0; idx < minModifiersCount; idx++) {
                        final Product product = productModifiersList.get(idx);
                        if (product != null)
                            defaultModifiers.add(product.getMenuItemUuid());
                    }
                }
            }
        }
    }
}
