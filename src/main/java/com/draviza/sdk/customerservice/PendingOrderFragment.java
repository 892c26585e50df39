/*
 * Lists the payment results kept in local preferences and lets the user resend each one to the
 * server's payments endpoint for its order. The list is read once when the view is created. A
 * row's button calls submitPayment, which posts the stored receipt fields with the current user's
 * token while a loading indicator shows. Only a response with code 0 and a non-empty data.orderNum
 * removes the result, both from preferences and from the adapter's list, after which the list
 * redraws.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.core.ApiUrls;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.MainThreadCallback;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PendingOrderFragment extends Fragment {
    MAPICustomerServiceActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to MAPICustomerServiceActivity; attaching it to any other
        // host throws ClassCastException. The field then serves as the Context for preferences,
        // inflation, toasts and the loading indicator.
        activity = (MAPICustomerServiceActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_pendingorder, container, false);
        final ListView listView = view.findViewById(R.id.fragment_pending_list);
        // The activity adds this page only when stored results existed at the time its pager
        // adapter was built.
        List<PaymentResult> orders = PreferenceStore.getPaymentResults(activity);
        final PendingOrderAdapter adapter = new PendingOrderAdapter(orders);
        listView.setAdapter(adapter);
        return view;
    }

    class PendingOrderAdapter extends BaseAdapter {
        /**
         * Replaced by the constructor with the list passed in; submitPayment removes entries from
         * it after a confirmed resend.
         */
        List<PaymentResult> orders = new ArrayList<>();

        public PendingOrderAdapter( List<PaymentResult> payResults) {
            orders = payResults;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class ViewHolder {
            Button buttonView;
            TextView titleView;
            TextView orderView;
            TextView timeView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row stores its ViewHolder in the tag, so recycled rows skip the findViewById
            // lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.bbg_fragment_pendingorder_list, null);
                viewHolder.buttonView = convertView.findViewById(R.id.fragment_pending_btn);
                viewHolder.titleView = convertView.findViewById(R.id.fragment_pending_title);
                viewHolder.orderView = convertView.findViewById(R.id.fragment_pending_order);
                viewHolder.timeView = convertView.findViewById(R.id.fragment_pending_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            final PaymentResult order = orders.get(position);
            // A null name or price is left out, but the two-space separator stays; with only a
            // name, the title is the name followed by two spaces.
            String title = "";
            if (order.getProductName() != null) {
                title += order.getProductName();
            }
            title += "  ";
            if (order.getPriceText() != null) {
                title += order.getPriceText();
            }
            viewHolder.titleView.setText(getString(R.string.bbg_text_pending_item, title));
            viewHolder.orderView.setText(getString(R.string.bbg_text_pending_order, order.getOrderNum()));
            viewHolder.timeView.setText(getString(R.string.bbg_text_pending_time, order.getPurchaseDate()));
            // The listener is reset on every bind, so a recycled button submits the order now
            // shown and not the one it was created for.
            viewHolder.buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPayment(order);
                }
            });
            return convertView;
        }

        private void submitPayment(final PaymentResult payment) {
            // The indicator is shown before the user check, so the no-user path dismisses it
            // itself and returns without any message.
            LoadingManager.getInstance().show(activity);
            final MAPIUser currentUser = PreferenceStore.getCurrentLoginUser(activity);
            if (currentUser == null) {
                LoadingManager.getInstance().dismiss();
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("orderNum", payment.getOrderNum());
            params.put("payResult", payment.getPayResult());
            params.put("payToken", payment.getPayToken());
            params.put("signature", payment.getSignature());
            params.put("channelOrderNum", payment.getChannelOrderNum());
            params.put("purchaseDate", payment.getPurchaseDate());
            params.put("protocolVersion", payment.getProtocolVersion());

            // The path is the order-detail base URL, then the order number, then /payments.
            String api = ApiUrls.getInstance().getOrderDetailUrl() + payment.getOrderNum() + "/payments";
            HttpManager.getInstance().postWithToken(api, params, currentUser.getToken(), new MainThreadCallback() {
                @Override
                public void onError(int errorCode, String msg) {
                    LoadingManager.getInstance().dismiss();
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // A missing code counts as failure because the default is 1; only 0 is
                    // success.
                    int code = data.optInt("code", 1);
                    String desc = data.optString("desc");
                    DebugLog.log((Object) ("handlePaymentResult=" + data.toString()));
                    if (code != 0) {
                        Toast.makeText(activity, desc, Toast.LENGTH_SHORT).show();
                    } else {
                        // 收据已提交，清除之前保存的
                        String orderNum = null;
                        final JSONObject order = data.optJSONObject("data");
                        if (order != null) {
                            orderNum = order.optString("orderNum");
                        }
                        // optString returns an empty string for a missing key, so the empty check
                        // is what rejects a response without data.orderNum. Such a response leaves
                        // the result stored and listed.
                        if (orderNum != null && !"".equals(orderNum)) {
                            // The object is the one taken from this list, so remove finds it and
                            // notifyDataSetChanged redraws the list without it.
                            PreferenceStore.removePaymentResult(activity, payment);
                            orders.remove(payment);
                            notifyDataSetChanged();
                        }
                    }
                    // Dismissed on both the zero and non-zero code paths; onError dismisses it
                    // separately.
                    LoadingManager.getInstance().dismiss();

                }
            });
        }
    }
}
