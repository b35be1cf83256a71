/*
 * Builds a menu entry from JSON. One ProductInfo holds the fields that the variants share, and the
 * "item_variants" array is split into selectable variants and modifiers. The modifiers are handed
 * to the ProductInfo both as a uuid map and as an ordered list. Each variant gets a back reference
 * to that same ProductInfo. The group then answers availability and price-label questions from its
 * variants, and the nested List parses a JSON array into groups.
 */
package com.cynetor.vncore.data.stadium;

import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductGroup {
    private ProductInfo productInfo;
    private Product.List productVariants = new Product.List();

    /**
     * Parses one menu item into shared ProductInfo plus its variants. If "item_variants" is
     * missing or any step throws, the exception is swallowed and productVariants stays empty.
     */
    public ProductGroup(JSONObject jObject) {
        productInfo = new ProductInfo(jObject);
        try {
            JSONArray itemVariants = jObject.getJSONArray("item_variants");
            Product.List productVariants = null;
            Map<String, Product> modifiers = null;
            Product.List productModifiers = null;
            if (itemVariants != null) {
                productVariants = new Product.List();
                modifiers = new HashMap<>();
                productModifiers = new Product.List();
                for (int i = 0; i < itemVariants.length(); i++) {
                    JSONObject jVariant = (JSONObject) itemVariants.get(i);
                    Product product = new Product(jVariant);
                    // Entries without a menu item uuid are dropped entirely. A modifier whose uuid
                    // repeats replaces the earlier one in the map, but both copies stay in the
                    // list.
                    if (product.getMenuItemUuid() != null) {
                        boolean isModifier = Utils.JSON.optBoolean(jVariant, "modifier", false);
                        if (isModifier) {
                            modifiers.put(product.getMenuItemUuid(), product);
                            productModifiers.add(product);
                        } else {
                            productVariants.add(product);
                        }
                    }
                }
            }
            // Assigned only after the loop, so a failure part way through leaves the field empty
            // rather than half filled.
            this.productVariants = productVariants;
            productInfo.setProductModifiers(modifiers);
            productInfo.setProductModifiersList(productModifiers);

            // Let each product know about its descriptor
            for (Product product: productVariants) {
                product.productInfo = productInfo;
            }
        } catch (Exception e) { }
    }


    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public Product.List getProductVariants() {
        return productVariants;
    }

    /**
     * True as soon as one variant reports available inventory; with no variants the result is
     * false.
     */
    public boolean isInventoryStateAvailable() {
        boolean result = false;
        for (Product variant: productVariants) {
            if (variant.isInventoryStateAvailable()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Prefers the group default price and falls back to a variant price only when there is exactly
     * one variant. For example, default_price_in_cents 450 gives 4.5, which is formatted by
     * Utils.Str.formatPrice; a lone free variant gives "Free"; two variants with no default price
     * give null.
     */
    public String getPriceLabel() {
        Product firstVariant = (getProductVariants().size() == 1) ? getProductVariants().get(0) : null;
        boolean isFreePriceGroup = (firstVariant != null) && firstVariant.isFree();
        if (!isFreePriceGroup) {
            float price = 0;
            if (getProductInfo().getDefaultPrice() > 0) {
                price = getProductInfo().getDefaultPrice();
            } else if (firstVariant != null) {
                price = firstVariant.getPrice();
            }
            return price > 0 ? Utils.Str.formatPrice(price) : null;
        }
        return "Free";
    }

    public static class List extends ArrayList<ProductGroup> {
        private static final long serialVersionUID = 1L;

        public List() {
        }

        protected List(JSONArray list) {
            load(list);
        }

        protected static List fromJSON(JSONArray list) {
            return (list != null) ? new List(list) : null;
        }

        /**
         * Clears first so that reloading replaces the contents. A null array leaves the list
         * empty, and each element is read with optJSONObject.
         */
        protected void load(JSONArray list) {
            this.clear();
            int count = (list != null) ? list.length() : 0;
            for (int i = 0; i < count; i++) {
                JSONObject jList = list.optJSONObject(i);
                ProductGroup group = new ProductGroup(jList);
                if (group != null) {
                    add(group);
                }
            }
        }
    }
}
