/*
 * Binds guests to list rows, backed by whatever list setData is given; the fragment passes live
 * Realm results. Each row shows the guest's name rendered as HTML, the number of visited pages,
 * and either the location or the IP. Taps on the page-count area or on the status view are
 * forwarded with the row position through OnClickViewInfo. Drawing row 0 triggers getLocation,
 * which fetches the location by IP over HTTP and writes it into the guest inside a Realm
 * transaction.
 */
package com.ralrivo.vchatv2.home_guest;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.td.http.HttpAsyncClientHelper;
import com.td.http.MyJSONObjectHttpResponseHandler;
import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.Guest;
import com.ralrivo.vchatv2.helper.RealmHelper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GuestAdapter extends BaseAdapter {

    Context context;
    List<Guest> mList;

    public GuestAdapter(Context context) {
        mList = new ArrayList<>();
        this.context = context;
    }

    public void setData(List<Guest> data) {
        // Stores the reference rather than a copy, so changes to live results show on the next
        // redraw.
        this.mList = data;
        notifyDataSetChanged();
    }

    // Shows at most 50 guests
    @Override
    public int getCount() {
        // For example, 120 guests give 50 rows, and 7 guests give 7.
        return mList.size() <= 50 ? mList.size() : 50;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class MyHolder {
        TextView name, address, trang;
        View ll_trang, status;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        try {

            final MyHolder holder;
            if (convertView == null) {
                // The cast requires the context to be an Activity.
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.scr_user_activity_item, parent, false);
                holder = new MyHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                holder.trang = (TextView) convertView.findViewById(R.id.trang);
                holder.status = convertView.findViewById(R.id.status);
                holder.ll_trang = convertView.findViewById(R.id.ll_trang);
                convertView.setTag(holder);
            } else
                holder = (MyHolder) convertView.getTag();

            final Guest guest = ((Guest) getItem(position));

            // Only the first row triggers a lookup, which is the newest guest under the fragment's
            // sort order.
            if (position == 0) {
                getLocation(guest, context);
            }

            holder.name.setText(Html.fromHtml(guest.getPname()));
            // The page count is shown as text, so a guest with 3 pages shows "3".
            holder.trang.setText(guest.getList_page().size() + "");

            // A new listener is made on each bind and captures this position, so a recycled row
            // reports the position it currently shows.
            View.OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickViewInfo != null)
                        onClickViewInfo.onClick(v, position);
                }
            };

            holder.ll_trang.setOnClickListener(onClickListener);
            holder.status.setOnClickListener(onClickListener);


            try {
                if (TextUtils.isEmpty(guest.getCity())) {
                    // Without a city, the address line falls back to the raw IP.
                    holder.address.setText(guest.getIp());
                } else
                    holder.address.setText(guest.getCity() + ", " + guest.getCountry());
            } catch (Exception ex) {
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    public interface OnClickViewInfo {
        void onClick(View view, int position);
    }

    OnClickViewInfo onClickViewInfo;

    public void setOnClickViewInfo(OnClickViewInfo onClickViewInfo) {
        this.onClickViewInfo = onClickViewInfo;
    }

    // Looks up city and country by IP when missing and stores them on the guest
    void getLocation(final Guest guest, final Context context) {
        // Once a city is stored, later draws of row 0 send no further request.
        if (!TextUtils.isEmpty(guest.getCity()))
            return;
        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                Realm realm = null;
                try {
                    // Writes only when both keys are present, so a partial response leaves the
                    // guest unchanged.
                    if (response != null && response.has("country") && response.has("city")) {
                        realm = RealmHelper.getInstance(context);
                        realm.beginTransaction();
                        guest.setCity(response.optString("city"));
                        guest.setCountry(response.optString("country"));
                        realm.commitTransaction();
                        // The Realm is closed here only after a successful write; the catch below
                        // handles closing after a failure.
                        realm.close();
                    }
                } catch (Exception ex) {
                    // e.g. the guest was deleted meanwhile: the write is cancelled
                    if (realm != null) {
                        if (realm.isInTransaction())
                            realm.cancelTransaction();
                        realm.close();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, Throwable throwable) {

            }
        });

        // The response arrives through the handler above; a failure is ignored, and the lookup is
        // tried again the next time row 0 is drawn without a city.
        httpAsyncClientHelper.get_location(guest.getIp());
    }

}
