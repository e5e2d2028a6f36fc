/*
 * Keeps a list view in step with a live query of stored users sorted by "time" descending. The
 * change listener hands each new result to the adapter, which caps its count at limit and binds
 * each row's name, latest message and unread count. The listener is added in onCreateView and
 * removed in onDestroyView, so it lives only as long as the view. Subclasses change nothing but
 * limit in their constructor.
 */
package com.ralrivo.vchatv2.home_chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.helper.DatabaseHelper;

import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored conversations newest first, each with its last message and unread count; a tap
 * opens that chat.
 */
public class ChatListUserRecentFragment extends Fragment {

    /**
     * At most this many conversations are listed; 0 lists them all.
     */
    protected int limit = 0;

    ListView listView;
    UserAdapter adapter;
    /**
     * Held in a field so the live results and their listener stay referenced.
     */
    RealmResults<User> users;

    /**
     * Each change of the query hands the whole new result to the adapter, which then redraws.
     */
    RealmChangeListener<RealmResults<User>> userCallback = new RealmChangeListener<RealmResults<User>>() {
        @Override
        public void onChange(RealmResults<User> element) {
            adapter.setData(element);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        // Starts with an empty list, so the view shows no rows until the first change arrives.
        adapter = new UserAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // position stays below getCount, so with a limit only the first limit
                // conversations can be opened.
                intent.putExtra("uss_sso_id", adapter.getItem(position).getUss_sso_id());
                startActivity(intent);
            }
        });
        // The results fill in later, delivered through userCallback.
        users = DatabaseHelper.findAllSortedAsync(getActivity(), User.class, "time", Sort.DESCENDING);
        users.addChangeListener(userCallback);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with addChangeListener in onCreateView, so a recreated view doesn't leave a
        // listener feeding the old adapter.
        users.removeChangeListener(userCallback);
    }

    static class MyHolder {
        TextView name, last_msg, unread;
    }

    class UserAdapter extends BaseAdapter {
        List<User> mList = new ArrayList<>();

        public void setData(List<User> data) {
            // The given list is kept as it is, not copied into mList.
            mList = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: limit 30 with 32 conversations gives 30 rows; limit 0 gives all 32.
            return limit > 0 ? Math.min(limit, mList.size()) : mList.size();
        }

        @Override
        public User getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder holder;
            // Row views are reused; the holder saved in the tag spares the view lookups on later
            // binds.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_chat_user, parent, false);
                holder = new MyHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.last_msg = (TextView) convertView.findViewById(R.id.last_msg);
                holder.unread = (TextView) convertView.findViewById(R.id.unread);
                convertView.setTag(holder);
            } else {
                holder = (MyHolder) convertView.getTag();
            }
            User user = getItem(position);
            holder.name.setText(user.getUse_name());
            RealmList<Message> last = user.getLast_msg();
            // Only the first message in last_msg is shown; a null or empty list shows an empty
            // line.
            holder.last_msg.setText(last == null || last.isEmpty() ? "" : last.get(0).getCha_message());
            // Counted from the database again each time a row is bound.
            long unread = DatabaseHelper.countUnreadMsg(getActivity(), user.getUss_sso_id());
            holder.unread.setText(String.valueOf(unread));
            // Hidden at zero, so only conversations with unread messages show a count, such as
            // "3".
            holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
