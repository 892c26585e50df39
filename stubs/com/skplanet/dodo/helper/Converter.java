/*
 * Stand-in for the old ONE store (SK planet) IAP plugin's JSON converter: turns a payment answer
 * into a Response.
 */
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Converter {

    /** Returns null when json is not an answer with a "result" object. */
    public Response fromJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject result = root.getJSONObject("result");
            Response response = new Response();
            response.identifier = root.optString("identifier", null);
            response.method = root.optString("method", null);
            response.result = new Response.Result();
            response.result.code = result.optString("code", null);
            response.result.txid = result.optString("txid", null);
            response.result.receipt = result.optString("receipt", null);
            response.result.product = new ArrayList<>();
            JSONArray products = result.optJSONArray("product");
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                Response.Product product = new Response.Product();
                product.id = p.optString("id", null);
                product.name = p.optString("name", null);
                product.price = p.optDouble("price");
                response.result.product.add(product);
            }
            return response;
        } catch (JSONException e) {
            return null;
        }
    }
}
