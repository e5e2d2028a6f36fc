/*
 * Hosts the three-tab home screen and keeps local chat data fresh. onCreate wires the tabs and the
 * ViewPager, then getConfig asks the server for the session's settings. On success it stores them
 * in preferences, builds the pager adapter using the returned expiry flag, connects the shared
 * connection binder and starts sync. sync repeats every two minutes and writes users and messages
 * to Realm, and each Realm change refreshes the unread badge. A fragment back stack over
 * content_frame handles pushed screens, and an empty stack turns back presses into a two-press
 * exit.
 */
package com.ralrivo.vchatv2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.td.http.HttpAsyncClientHelper;
import com.td.http.MyJSONObjectHttpResponseHandler;
import com.ralrivo.vchatv2.beans.Guest;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.MyUser;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.connection.ConnectionService;
import com.ralrivo.vchatv2.helper.CommonHelper;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.helper.RealmHelper;
import com.ralrivo.vchatv2.home_chat.ChatListBlock30UserFragment;
import com.ralrivo.vchatv2.home_chat.ChatListUserRecentFragment;
import com.ralrivo.vchatv2.home_guest.GuestActivityFragment;
import com.ralrivo.vchatv2.home_setting.SettingFragment;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private MyPagerAdapter adapter;

    private View tab0, tab1, tab2;
    private ImageView ic0, ic1, ic2;
    private TextView notice_all;
    private ConnectionService.ConnectionBinder localBinder;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static MainActivity instance;
    private MyUser mUser;
    /**
     * Taken from the server's "expires" field, where 1 makes page 0 a ChatListBlock30UserFragment.
     * It stays 0 until getConfig succeeds.
     */
    private int accountExpires = 0;
    private boolean isFromLogin = false;
    private Realm realm;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        // When true, every message pulled by the first sync() is stored as read, so a fresh login
        // does not show old history as unread.
        isFromLogin = getIntent().getBooleanExtra("isFromLogin", false);
        tab0 = findViewById(R.id.tab0);
        tab1 = findViewById(R.id.tab1);
        tab2 = findViewById(R.id.tab2);

        ic0 = (ImageView) findViewById(R.id.ic0);
        ic1 = (ImageView) findViewById(R.id.ic1);
        ic2 = (ImageView) findViewById(R.id.ic2);
        notice_all = (TextView) findViewById(R.id.notice_all);
        // Runs before the Realm listener is added, so the badge shows the stored count at once.
        setDataCountNotice();

        tab0.setOnClickListener(this);
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);


        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Swipes also go through setTab, so the icons follow the page whether it was reached by a
        // swipe or a tab tap.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTab(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        mUser = preferenceHelper.getMUser();
        // The pager gets its adapter only when this request succeeds, so until then it shows no
        // pages.
        getConfig();


        // Null if the application's service connection has not fired yet; getConfig checks for
        // null and onDestroy catches the failure.
        localBinder = MyApplication.getConnectionBinder();

        // Any Realm write, including the ones from sync(), refreshes the unread badge until
        // onDestroy.
        realm = RealmHelper.getInstance(this);
        realm.addChangeListener(new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                setDataCountNotice();
            }
        });
    }

    /**
     * Counts unread messages across all conversations. Zero or less hides the badge; a count of 7
     * shows the text "7".
     */
    private void setDataCountNotice() {
        long unreadCount = DatabaseHelper.countUnReadMsgAll(this);
        if (unreadCount <= 0) {
            notice_all.setVisibility(View.GONE);
        } else {
            notice_all.setVisibility(View.VISIBLE);
            notice_all.setText(unreadCount + "");
        }
    }

    /**
     * Only 0, 1 and 2 change the icons, but every position is still passed to setCurrentItem.
     */
    private void setTab(int pos) {

        switch (pos) {
            case 0:
                ic0.setImageResource(R.drawable.ic_chat_home_selected);
                ic1.setImageResource(R.drawable.ic_user_home_unselected);
                ic2.setImageResource(R.drawable.ic_setting_home_unselected);
                break;
            case 1:
                ic0.setImageResource(R.drawable.ic_chat_home_unselected);
                ic1.setImageResource(R.drawable.ic_user_home_selected);
                ic2.setImageResource(R.drawable.ic_setting_home_unselected);
                break;
            case 2:
                ic0.setImageResource(R.drawable.ic_chat_home_unselected);
                ic1.setImageResource(R.drawable.ic_user_home_unselected);
                ic2.setImageResource(R.drawable.ic_setting_home_selected);
                break;

            default:
                break;
        }
        viewPager.setCurrentItem(pos);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tab0:
                setTab(0);
                break;

            case R.id.tab1:
                setTab(1);

                break;

            case R.id.tab2:
                setTab(2);
                break;

            default:
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(checkLocation);
        stopLocationUpdates();
    }

    /**
     * getItem runs only for pages the FragmentManager has not created yet. Page 0's type depends
     * on accountExpires, which getConfig sets before it builds this adapter.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {

                case 0:
                    if (accountExpires == 1) {
                        return new ChatListBlock30UserFragment();
                    } else {
                        return new ChatListUserRecentFragment();
                    }
                case 1:
                    return new GuestActivityFragment();

                case 2:
                    return new SettingFragment();
                default:
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Positions at or past getCount are also removed from the FragmentManager; in-range
            // pages get only the default handling.
            if (position >= getCount()) {
                FragmentManager manager = ((Fragment) object).getFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commit();
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Fetches the session config. If a request is already pending, or there is no user or user id,
     * it clears the token and opens login instead. With an empty stored token it returns without
     * sending a request.
     */
    private void getConfig() {

        if (isGetChat || mUser == null || TextUtils.isEmpty(mUser.id)) {
            preferenceHelper.setToken("");
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            return;
        }
        isGetChat = true;
        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                isGetChat = false;
                try {


                    // A non-empty "error" field means the session is rejected. The FCM device
                    // entry is removed while the session is still stored, then local state is
                    // wiped before login opens.
                    if (!TextUtils.isEmpty(response.optString("error"))) {
                        // With true, the device entry is removed while the session is still
                        // stored; the same call runs with false after a successful config.
                        CommonHelper.addDeviceFCM(MainActivity.this, true);
                        preferenceHelper.setValueSecure("access_token", "");
                        preferenceHelper.clearAllPreferences();
                        LoginActivity.start(MainActivity.this);
                        return;
                    }

                    // getJSONObject throws if "new_connect" is missing, so the catch skips the
                    // adapter, connection and sync setup below.
                    JSONObject object = response.getJSONObject("new_connect");
                    preferenceHelper.setDomainConnect(object.optString("domain", ""));
                    preferenceHelper.setDataQuery(object.optString("data", ""));
                    preferenceHelper.setHashSetting(response.optString("hash_setting", ""));
                    preferenceHelper.setAdminId(response.optInt("admin_id", 0));
                    preferenceHelper.setDataJoin(response.optString("datajoin"));
                    // Must be read before the adapter is built, since page 0's fragment type
                    // depends on it.
                    accountExpires = response.optInt("expires");

                    adapter = new MyPagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(adapter);
                    // Connects only when a binder exists and is not already connected.
                    if (localBinder != null && !localBinder.isConnected()) {
                        localBinder.connect();
                    }
                    startSync();
                    CommonHelper.addDeviceFCM(MainActivity.this, false);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, Throwable throwable) {
                isGetChat = false;
            }
        });

        if (preferenceHelper.getToken().equals("")) {
            return;
        }
        httpAsyncClientHelper.get_recent_chat(mUser.id, preferenceHelper.getToken());

    }

    /**
     * True while a config request is in flight; both callbacks reset it.
     */
    private Boolean isGetChat = false;

    /**
     * Reposts itself 120000 ms (2 × 60 × 1000) after each run. Removing callbacks first keeps at
     * most one run pending.
     */
    private Runnable rsyncGetDataChat = new Runnable() {
        @Override
        public void run() {
            sync();
            mHandler.removeCallbacks(rsyncGetDataChat);
            mHandler.postDelayed(rsyncGetDataChat, 2 * 60 * 1000);
        }
    };

    /**
     * Clears any pending run and posts one at once, so a second call does not start a second loop.
     */
    public void startSync() {
        mHandler.removeCallbacks(rsyncGetDataChat);
        mHandler.post(rsyncGetDataChat);
    }

    private void stopSync() {
        mHandler.removeCallbacks(rsyncGetDataChat);
    }

    /**
     * Adds the fragment over content_frame, tagged with its class name, and records a back-stack
     * entry so that popScreen can undo it.
     */
    public void pushScreen(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_right,
                R.anim.slide_in_right, R.anim.slide_out_right);
        fragmentTransaction.add(R.id.content_frame, fragment,
                fragment.getClass().getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * With an empty back stack, the pop step takes popScreen's exit-prompt branch instead of
     * removing a screen.
     */
    public void replaceScreen(Fragment fragment) {
        popScreen();
        pushScreen(fragment);
    }

    /**
     * Back-stack entries are popped first. With none left, the first press shows a toast and arms
     * backAgain, and a second press within 2000 ms finishes the activity.
     */
    public void popScreen() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            removeCurrentFragment();
        } else {
            if (!backAgain) {
                backAgain = true;
                try {
                    Toast.makeText(this, "Nhấn back lần nữa để thoát", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backAgain = false;
                    }
                }, 2000);
            } else {
                backAgain = false;
                try {
                    finish();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Cleared by a delayed runnable 2 s after it is set, or by the second press.
     */
    Boolean backAgain = false;

    /**
     * Removes whatever sits in main_fragment. 500 ms later it calls onResume on the fragment then
     * found there, so that fragment runs its resume code again.
     */
    public void removeCurrentFragment() {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        Fragment main = getSupportFragmentManager().findFragmentById(
                R.id.main_fragment);

        if (main != null) {
            fm.remove(main);
        }
        fm.commit();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment main = getSupportFragmentManager().findFragmentById(
                        R.id.main_fragment);
                if (main != null) {
                    try {
                        main.onResume();
                    } catch (Exception e) {

                    }
                }
            }
        }, 500);
    }

    public void onBackPressed() {
        popScreen();
    }


    @Override
    protected void onDestroy() {
        // Teardown runs in this order: drop the static instance, detach and close Realm so the
        // badge listener stops, mark offline, stop sync, clear stored guests and disconnect the
        // binder. A null binder throws inside the try and is only logged.
        instance = null;
        realm.removeAllChangeListeners();
        realm.close();
        CommonHelper.setOffline(this);
        CommonHelper.setKillApp(this, true);
        stopSync();
        DatabaseHelper.clear(this, Guest.class);
        try {
            localBinder.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Requests chat history for the stored admin id, hash setting and user id, then maps each
     * entry to a User that carries its last messages.
     */
    private void sync() {

        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("history");
                    List<User> userList = new ArrayList<>();
                    List<Message> messageList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        User user = new ObjectMapper().readValue(obj.toString(), User.class);
                        if (user == null) {
                            continue;
                        }
                        // A user with no last_msg is still saved, with no time set here.
                        RealmList<Message> list = user.getLast_msg();
                        if (list == null) {
                            userList.add(user);
                            continue;
                        }

                        for (int j = 0; j < list.size(); j++) {
                            Message m = list.get(j);
                            m.setConversation_id(user.getUss_sso_id());
                            // Looks up the stored copy by cha_id, so an existing read flag
                            // survives the refresh; new messages start unread.
                            Message message = DatabaseHelper.findFirst(MainActivity.this,
                                    Message.class, "cha_id", m.getCha_id());
                            if (message != null) {
                                m.setIs_read(message.is_read());
                            } else {
                                m.setIs_read(false);
                            }
                            // Straight after login, every message is stored as read whatever its
                            // stored flag.
                            if (isFromLogin) {
                                m.setIs_read(true);
                            }
                            messageList.add(m);
                            // The first message's time becomes the user's time; entries with times
                            // [900, 850] give the user 900.
                            if (j == 0) {
                                user.setTime(m.getCha_time());
                            }

                        }

                        userList.add(user);
                    }
                    // Users are saved before messages. An exception while parsing skips both saves
                    // and leaves isFromLogin true for the next run.
                    DatabaseHelper.save(userList, MainActivity.this);
                    DatabaseHelper.save(messageList, MainActivity.this);
                    isFromLogin = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
        httpAsyncClientHelper.getChatHistory(preferenceHelper.getAdminId(),
                preferenceHelper.getHashSetting(), mUser.id);
    }
}
