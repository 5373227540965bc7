/*
 * Holds a product's id, name and token parsed from JSON text. parse returns null for null or empty
 * text. If a key is missing, the fields read before it stay set and the rest remain null.
 */
package com.nornezo.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductInfo {
    public String name;
    public String id;
    public String token;

    public static ProductInfo parse(String text) {
        ProductInfo page = null;
        if ((text != null) && (!text.isEmpty())) {
            page = new ProductInfo();
            try {
                JSONObject obj = new JSONObject(text);
                page.id = obj.getString("id");
                page.name = obj.getString("name");
                page.token = obj.getString("token");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return page;
    }
}
