/*
 * Reads payment items from PluginConfig.xml and turns each parsed element into one JSON object in
 * the returned array. Each object copies the element's attributes money, galaxy_pay_19,
 * google_pay_18 and onestore_pay as strings.
 */
package plugin;

import com.xf.bridge.parser.DomXmlParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class Xfconfig {

    /**
     * 获取配表
     */
    public static JSONArray GetArrayPaymentItems(){

        // The array is created outside the try, so a caller always gets a non-null array, empty if
        // nothing was added.
        JSONArray jsonArray = new JSONArray();
        try {
            DomXmlParser domxmlparser = new DomXmlParser("PluginConfig.xml");
            ArrayList<Element> payitems = domxmlparser.parsePayments();
            int numsize = payitems.size();
            // Output order follows the order parsePayments returns, so array index i matches
            // element i.
            for(int i = 0 ; i<numsize ;i++ ){
                JSONObject payitemsjson = new JSONObject();
                Element payitemselement = payitems.get(i);
                // A DOM getAttribute returns an empty string for a missing attribute, so absent
                // attributes become "" in the JSON rather than being left out.
                String money = payitemselement.getAttribute("money");
                String galaxy_pay_19 = payitemselement.getAttribute("galaxy_pay_19");
                String google_pay_18 = payitemselement.getAttribute("google_pay_18");
                String onestore_pay = payitemselement.getAttribute("onestore_pay");
                payitemsjson.put("money",money);
                payitemsjson.put("galaxy_pay_19",galaxy_pay_19);
                payitemsjson.put("google_pay_18",google_pay_18);
                payitemsjson.put("onestore_pay",onestore_pay);
                jsonArray.put(payitemsjson);
            }

        }catch (JSONException e) {
            // On a JSONException the trace is printed and the objects added so far are returned.
            e.printStackTrace();
        }
        return jsonArray;
    }
}
