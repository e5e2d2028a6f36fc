/*
 * Shows one chat partner's name, online state, contact details and last-known IP, and lets the
 * user transfer the chat to an online supporter or block the partner. onCreateView fills the views
 * it can from the partner User at once, then starts async HttpAsyncClientHelper requests for the
 * partner's details, the list of online supporters and, when an IP is known, its location. The
 * supporter list and location land in fields that later clicks read, so the transfer dialog and
 * the IP toggle only have content once those replies have arrived. Successful block and transfer
 * replies are announced as broadcast intents, and an optional OnClickItem listener hears button
 * clicks before the fragment's own handling.
 */
package com.ralrivo.vchatv2.home_chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.td.http.HttpAsyncClientHelper;
import com.td.http.MyJSONObjectHttpResponseHandler;
import com.utils.PreferenceHelper;
import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.SupportOnline;
import com.ralrivo.vchatv2.beans.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoPartnerFragment extends Fragment implements View.OnClickListener {
    private TextView tvUserName, tvUserName1, tvUserEmail, tvUserEmail1, tvUserPhone, tvUserAddress, tvUserLocation;
    private PreferenceHelper preferenceHelper;
    private User partner;
    /**
     * ipUser holds the dotted IP shown by default; ipAddress holds the "city, country" text from
     * the lookup and stays empty until that reply succeeds.
     */
    private String ipUser = "", ipAddress = "";
    /**
     * True while tvUserLocation shows ipAddress rather than ipUser; onClickIpInfo flips it.
     */
    private boolean isShowIPInfo = false;
    /**
     * Filled by getSupportOnline and read by the transfer dialog; it stays empty until a status 1
     * reply arrives.
     */
    private ArrayList<SupportOnline> listSupportOnline = new ArrayList<>();
    private OnClickItem onClickItem;

    public InfoPartnerFragment() {
    }

    /**
     * Every view setup step reads partner, so the fragment must be built with this constructor;
     * the empty one leaves partner null and initView would throw. When the system restores one that
     * way, ChatActivity replaces it with a new one before its view is made.
     */
    public InfoPartnerFragment(User partner) {
        this.partner = partner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_partner, container, false);
        // initView needs no preferences because getIpInfo sends only the IP, so it can run before
        // preferenceHelper exists; getData and getSupportOnline read preferenceHelper and must
        // come after it is set.
        initView(view);
        preferenceHelper = new PreferenceHelper(getActivity());
        getData();
        // get help Support
        getSupportOnline();
        return view;
    }

    private void initView(View view) {
        tvUserName = view.findViewById(R.id.tvUserName);
        tvUserName1 = view.findViewById(R.id.tvUserName1);
        tvUserEmail = view.findViewById(R.id.tvUserEmail);
        tvUserEmail1 = view.findViewById(R.id.tvUserEmail1);
        tvUserPhone = view.findViewById(R.id.tvUserPhone);
        tvUserAddress = view.findViewById(R.id.tvUserAddress);
        tvUserLocation = view.findViewById(R.id.tvUserLocation);
        // listener
        view.findViewById(R.id.swapChat).setOnClickListener(this);
        view.findViewById(R.id.blockChat).setOnClickListener(this);
        view.findViewById(R.id.ll_ip_info).setOnClickListener(this);
        // Content
        tvUserName.setText(partner.getUse_name());
        // Only an online value of exactly 1 counts as online; any other value shows the offline
        // text.
        tvUserEmail.setText(partner.getOnline() == 1 ? "Đang online" : "Đang offline");
        tvUserName1.setText(partner.getUse_name());
        // Only the first entry of last_msg supplies the IP.
        if (partner.getLast_msg() != null && partner.getLast_msg().size() > 0) {
            // A value with no dot must be a decimal number, since Long.parseLong throws on
            // anything else; an empty value returns early, leaving ipUser empty so the IP toggle
            // does nothing and no lookup is sent.
            ipUser = partner.getLast_msg().get(0).getCha_ip();
            if (TextUtils.isEmpty(ipUser)) return;
            // a numeric IP is stored as a single long value
            if (!ipUser.contains("."))
                ipUser = longToIp(Long.parseLong(ipUser));
            tvUserLocation.setText(ipUser);
            //get ip info
            getIpInfo(ipUser);
        }
    }

    private void getData() {
        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Only a status 1 reply changes views, and each of phone, email and address is
                // written only when non-empty, so a missing field keeps the layout's text; the
                // email goes to tvUserEmail1 because tvUserEmail shows the online state.
                if (response.optInt("status") == 1) {
                    if (!TextUtils.isEmpty(response.optJSONObject("data").optString("phone")))
                        tvUserPhone.setText(response.optJSONObject("data").optString("phone"));
                    if (!TextUtils.isEmpty(response.optJSONObject("data").optString("email")))
                        tvUserEmail1.setText(response.optJSONObject("data").optString("email"));
                    if (!TextUtils.isEmpty(response.optJSONObject("data").optString("address")))
                        tvUserAddress.setText(response.optJSONObject("data").optString("address"));
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject errorResponse, Throwable e) {

            }


        });
        // The lookup is keyed by the admin id, the partner's uss_sso_id and the stored hash
        // setting.
        httpAsyncClientHelper.getUserDetail(preferenceHelper.getAdminId(), partner.getUss_sso_id(), preferenceHelper.getHashSetting());


    }

    private void getSupportOnline() {
        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response.optInt("status") == 1) {
                        // Clearing before refilling keeps a repeated reply from doubling the
                        // entries.
                        listSupportOnline.clear();
                        JSONArray jsonArray = response.optJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is turned back into JSON text and mapped by
                            // Jackson into a SupportOnline.
                            SupportOnline supportOnline = new ObjectMapper().readValue(jsonArray.optString(i), SupportOnline.class);
                            listSupportOnline.add(supportOnline);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject errorResponse, Throwable e) {

            }
        });
        httpAsyncClientHelper.getSupportOnline(preferenceHelper.getAdminId(), preferenceHelper.getMUser().id, preferenceHelper.getHashSetting());
    }

    private void getIpInfo(String ip) {
        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Only a 200 reply carrying a "data" object updates ipAddress; anything else
                // leaves the raw IP as the only text the toggle can show.
                if (statusCode == 200 && response != null && response.has("data")) {
                    try {
                        JSONObject object = response.getJSONObject("data");
                        // optString gives "" for a missing key, so a reply with neither name still
                        // yields ", ", which is non-empty and will be shown by the toggle.
                        ipAddress = object.optString("city_name") + ", " + object.optString("country_name");
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject errorResponse, Throwable e) {

            }


        });
        httpAsyncClientHelper.getIpInfo(ip);
    }

    private String longToIp(long ip) {
        return String.format("%s.%s.%s.%s",
                (int) (ip >>> 24 & 0xFF),
                (int) (ip >>> 16 & 0xFF),
                (int) (ip >>> 8 & 0xFF),
                (int) (ip & 0xFF));
    }

    private void onClickSwapChat() {
        // With no supporters loaded yet or none online, a toast is shown and no dialog opens.
        if (listSupportOnline.size() <= 0) {
            Toast.makeText(getActivity(), "Không có hỗ trợ viên nào đang online", Toast.LENGTH_LONG).show();
            return;
        }
        // Names are built in list order, so the dialog's index maps straight back to
        // listSupportOnline.
        String[] items = new String[listSupportOnline.size()];
        for (int i = 0; i < listSupportOnline.size(); i++) {
            items[i] = listSupportOnline.get(i).getUse_name();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Chuyển cuộc chat");
        // -1 means no item starts checked; tapping a name sends the transfer at once and closes
        // the dialog.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onHandleSwapChat(listSupportOnline.get(which));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Hủy", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onHandleSwapChat(final SupportOnline supportOnline) {
        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // The getActivity check skips the toast and broadcast when the fragment is no
                // longer attached when the reply arrives.
                if (response.optInt("status") == 1 && getActivity() != null) {
                    Toast.makeText(getActivity(), "Chuyển cuộc chat thành công!", Toast.LENGTH_LONG).show();
                    getActivity().sendBroadcast(new Intent("vchat_swapchat_success"));
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject errorResponse, Throwable e) {

            }


        });
        // Sends the partner, the current user and the chosen supporter; a status 1 reply triggers
        // the vchat_swapchat_success broadcast while the screen is still open.
        httpAsyncClientHelper.swapChat(preferenceHelper.getAdminId(), partner.getUss_sso_id(), preferenceHelper.getHashSetting(), preferenceHelper.getMUser().id, supportOnline.getUss_sso_id());
    }

    private void onClickBlockChat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("vChat");
        builder.setMessage("Khách hàng này sẽ không thể gửi tin nhắn cho bạn. Bạn muốn chặn khách hàng này?");
        // The button that runs blockUser is the one set through setNegativeButton; the other
        // button below only closes the dialog.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                blockUser();
            }
        });
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void blockUser() {
        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, JSONObject errorResponse, Throwable e) {
                // The fragment may be detached by the time the reply arrives, so the toast is
                // skipped then.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Chặn khách hàng không thành công, vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (response.optInt("status") == 1 && getActivity() != null) {
                    Toast.makeText(getActivity(), "Chặn khách hàng thành công!", Toast.LENGTH_LONG).show();
                    // Other screens can listen for this broadcast to react to the block; it is
                    // sent only on a status 1 reply while the screen is still open.
                    getActivity().sendBroadcast(new Intent("vchat_blockchat_success"));
                }
            }
        });
        // The block request is keyed by the admin id, the partner's uss_sso_id and the stored hash
        // setting.
        httpAsyncClientHelper.blockUser(preferenceHelper.getAdminId(), partner.getUss_sso_id(), preferenceHelper.getHashSetting());
    }

    private void onClickIpInfo() {
        // Toggles between location and raw IP; for example, if the lookup has not returned,
        // ipAddress is empty and a click just shows ipUser again, and if both are empty nothing
        // changes.
        if (!isShowIPInfo && !TextUtils.isEmpty(ipAddress)) {
            tvUserLocation.setText(ipAddress);
            isShowIPInfo = true;
        } else if (!TextUtils.isEmpty(ipUser)) {
            tvUserLocation.setText(ipUser);
            isShowIPInfo = false;
        }
    }

    public interface OnClickItem {
        void onClickSwapChat();
        void onClickBlockChat();
    }

    @Override
    public void onClick(View v) {
        // For the two action buttons the listener is told first and then the fragment opens its
        // own dialog; the IP row does not notify the listener.
        switch (v.getId()) {
            case R.id.swapChat:
                if (onClickItem != null)
                    onClickItem.onClickSwapChat();
                onClickSwapChat();
                break;
            case R.id.blockChat:
                if (onClickItem != null)
                    onClickItem.onClickBlockChat();
                onClickBlockChat();
                break;
            case R.id.ll_ip_info:
                onClickIpInfo();
                break;
        }
    }

    /**
     * Optional; when none is set, clicks are handled by the fragment alone.
     */
    public void setOnClickItem(OnClickItem clickItem) {
        this.onClickItem = clickItem;
    }

}
