package com.nornezo.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductInfo {
    public String name;
    public String id;
    public String token;

    public static ProductInfo parse(String paramString) {
        ProductInfo sku = null;
        if ((paramString != null) && (!paramString.isEmpty())) {
            sku = new ProductInfo();
            try {
                JSONObject localJSONObject1 = new JSONObject(paramString);
                sku.id = localJSONObject1.getString("id");
                String str2 = localJSONObject1.getString("name");
                sku.name = str2;
                sku.token = localJSONObject1.getString("token");
            } catch (JSONException localJSONException) {
                localJSONException.printStackTrace();
            }

        }
        return sku;
    }
}
