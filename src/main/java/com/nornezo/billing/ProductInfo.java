package com.nornezo.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductInfo {
    public String name;

    public static ProductInfo parse(String paramString) {
        ProductInfo sku = null;
        if ((paramString != null) && (!paramString.isEmpty())) {
            sku = new ProductInfo();
            try {
                JSONObject localJSONObject1 = new JSONObject(paramString);
                String str1 = localJSONObject1.getString("id");
                String str2 = localJSONObject1.getString("name");
                sku.name = str2;
                String str3 = localJSONObject1.getString("token");
            } catch (JSONException localJSONException) {
                localJSONException.printStackTrace();
            }

        }
        return sku;
    }
}
