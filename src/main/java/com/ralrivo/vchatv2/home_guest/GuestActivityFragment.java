/*
 * Shows the guests stored in the local Realm database, newest first, together with a hidden detail
 * panel for a single guest. An async query sorted by "time" feeds its results to GuestAdapter
 * through a change listener. When a row's info area is tapped, the adapter calls back here to fill
 * the panel with the guest's name, IP, location, last URL and visited pages; MyLinkAdapter lists
 * those pages. Tapping a row, or the panel's start button, opens ChatActivity with the guest's uid
 * under "uss_sso_id". The view is inflated once and reused on later onCreateView calls, and the
 * listener is removed in onDestroy.
 */
package com.ralrivo.vchatv2.home_guest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.Guest;
import com.ralrivo.vchatv2.beans.WebPage;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.home_chat.ChatActivity;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class GuestActivityFragment extends Fragment {

    ListView listView;
    ViewGroup viewGroup;
    GuestAdapter adapter;
    View boxthongtin;
    /**
     * Stays "" when there are no arguments, because the exception is swallowed; it becomes null
     * when the arguments lack "title". onResume handles both cases.
     */
    String mTitle = "";

    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // getArguments() may return null; the resulting NullPointerException is caught on purpose
        // and leaves the default title.
        try {
            mTitle = getArguments().getString("title");
        } catch (Exception ex) {
        }

    }

    View btn_batdauchat;
    TextView dialog_address, dialog_name, dialog_last_link, dialog_ip;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is cached in a field, so only the first call builds views, adapters
        // and listeners and starts the query.
        if (viewGroup == null) {
            viewGroup = (ViewGroup) inflater.inflate(R.layout.scr_user_activity, container, false);
            try {
                dialog_name = (TextView) viewGroup.findViewById(R.id.dialog_name);
                dialog_address = (TextView) viewGroup.findViewById(R.id.dialog_address);
                dialog_last_link = (TextView) viewGroup.findViewById(R.id.dialog_last_link);
                dialog_ip = (TextView) viewGroup.findViewById(R.id.dialog_ip);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            btn_batdauchat = viewGroup.findViewById(R.id.btn_batdauchat);
            listView = (ListView) viewGroup.findViewById(R.id.list);
            boxthongtin = viewGroup.findViewById(R.id.boxthongtin);
            btn_close = viewGroup.findViewById(R.id.close);

            // The panel stays hidden until a guest's info area is tapped; the close button and the
            // start button hide it again.
            boxthongtin.setVisibility(View.GONE);

            btn_close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boxthongtin.setVisibility(View.GONE);
                }
            });

            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // The position indexes straight into the adapter's list, which never shows
                    // more than 50 rows, so it is always within range.
                    intent.putExtra("uss_sso_id", ((Guest) adapter.getItem(position)).getUid());
                    startActivity(intent);

                }
            });

            adapter = new GuestAdapter(getActivity());
            // Each tap captures that guest as a final local and replaces the link and start-button
            // listeners, so the panel always acts on the last guest tapped.
            adapter.setOnClickViewInfo(new GuestAdapter.OnClickViewInfo() {
                @Override
                public void onClick(View view, int position) {
                    final Guest item = (Guest) adapter.getItem(position);

                    try {
                        // An empty city clears the address; otherwise it shows "city, country".
                        if (TextUtils.isEmpty(item.getCity())) {
                            dialog_address.setText("");
                        } else
                            dialog_address.setText(item.getCity() + ", " + item.getCountry());
                        dialog_name.setText(item.getUname());
                        dialog_ip.setText(item.getIp());
                        dialog_last_link.setText(item.getUrl());
                        dialog_last_link.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String url = item.getUrl();
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                } catch (Exception ex) {
                                }
                            }
                        });
                        // linkAdapter is assigned further down in onCreateView, but taps only
                        // arrive after onCreateView returns, so it is set by then.
                        linkAdapter.setData(item.getList_page());

                        boxthongtin.setVisibility(View.VISIBLE);

                        // Starts the chat with the same extra as a row tap, then hides the panel
                        // so it is closed when the user comes back.
                        btn_batdauchat.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ChatActivity.class);
                                intent.putExtra("uss_sso_id", item.getUid());
                                startActivity(intent);
                                boxthongtin.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
            });

            listView.setAdapter(adapter);

            listpage = (ListView) viewGroup.findViewById(R.id.listpage);
            linkAdapter = new MyLinkAdapter();
            listpage.setAdapter(linkAdapter);

            listpage.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Any exception, such as a malformed URL or no app able to open it, is
                        // dropped silently.
                        String url = linkAdapter.getItem(position).getUrl();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ex) {


                    }
                }
            });


            // The query starts only on the first inflation, so the listener is registered once per
            // fragment instance.
            getDataGuest();
        } else {
            try {
                // The cached view may still be attached to the previous container, and adding a
                // view that already has a parent throws. Detaching it first lets it be returned
                // again. If it has no parent, the resulting NullPointerException is caught and
                // logged.
                ViewGroup parent = (ViewGroup) viewGroup.getParent();
                parent.removeView(viewGroup);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return viewGroup;
    }

    RealmResults<Guest> guests;

    View btn_close;

    /**
     * Fires when the async query first finishes and again whenever the stored guests change. The
     * adapter keeps the live results it is given rather than a copy.
     */
    RealmChangeListener<RealmResults<Guest>> guestCallback = new RealmChangeListener<RealmResults<Guest>>() {
        @Override
        public void onChange(RealmResults<Guest> element) {
            adapter.setData(element);
        }
    };

    void getDataGuest() {
        // The async results start empty and fill in later; the change listener delivers them,
        // sorted by "time" with the newest first.
        guests = DatabaseHelper.findAllSortedAsync(getActivity(), Guest.class, "time", Sort.DESCENDING);
        guests.addChangeListener(guestCallback);
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // The activity title is replaced only by a non-empty argument; otherwise it is left
            // unchanged.
            if (mTitle != null && !mTitle.equals("")) {
                getActivity().setTitle(mTitle);
            }
        } catch (Exception ex) {
        }
    }

    ListView listpage;
    MyLinkAdapter linkAdapter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // guests is null only if onCreateView never ran.
        if (guests != null)
            guests.removeChangeListener(guestCallback);
    }

    static class MyLinkHolder {
        TextView name, link, stt;
    }

    /**
     * Unlike GuestAdapter, it copies the pages into its own list, so the panel keeps the last
     * tapped guest's pages until the next tap.
     */
    class MyLinkAdapter extends BaseAdapter {

        ArrayList<WebPage> mData;

        public MyLinkAdapter() {
            mData = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        public void setData(List<WebPage> data) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public WebPage getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so item ids carry no meaning.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MyLinkHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.link_item, parent, false);
                holder = new MyLinkHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.link = (TextView) convertView.findViewById(R.id.link);
                holder.stt = (TextView) convertView.findViewById(R.id.stt);
                convertView.setTag(holder);
            } else {
                holder = (MyLinkHolder) convertView.getTag();
            }

            // The number shown is one-based: position 0 shows "1".
            holder.stt.setText(String.valueOf(position + 1));

            WebPage webPage = mData.get(position);

            holder.name.setText(webPage.getTitle());
            holder.link.setText(webPage.getUrl());

            return convertView;
        }
    }


}
