/*
 * Settings screen showing the stored user's name, email and avatar, with two toggles and a
 * confirmed reset. The toggles keep "1" or "0" strings under "_sound" and "_new_chat" through
 * PreferenceHelper. Each tap flips the stored value, and initSetting then redraws both check icons
 * from storage. The reset clears the stored user, the token and three local tables, then closes
 * the activity and opens SplashActivity. The fragment registers as a SharedPreferences listener in
 * onCreate and unregisters in onDestroy.
 */
package com.ralrivo.vchatv2.home_setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.utils.PreferenceHelper;
import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.SplashActivity;
import com.ralrivo.vchatv2.beans.Guest;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.MyUser;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.helper.CommonHelper;
import com.ralrivo.vchatv2.helper.DatabaseHelper;

public class SettingFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, OnClickListener {

    ViewGroup viewGroup;
    SharedPreferences prefs;
    PreferenceHelper preferenceHelper;
    MyUser mUser;

    public SettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
        preferenceHelper = new PreferenceHelper(getActivity());
        // The user is read once here and later dereferenced in onCreateView without a null check,
        // so a stored user must exist before this screen is shown.
        mUser = preferenceHelper.getMUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built once and the cached tree is reused on later calls.
        if (viewGroup == null) {
            viewGroup = (ViewGroup) inflater.inflate(R.layout.scr_setting, container, false);
            ((TextView) viewGroup.findViewById(R.id.name)).setText(mUser.first_name + " " + mUser.last_name);
            ((TextView) viewGroup.findViewById(R.id.subdetail)).setText(mUser.email);
            // An empty avatar URL skips loading and leaves whatever the layout shows.
            if (!TextUtils.isEmpty(mUser.avatar)) {
                Picasso.with(getActivity()).load(mUser.avatar).into(((ImageView) viewGroup.findViewById(R.id.avatar)));
            }

            viewGroup.findViewById(R.id.dangxuat).setOnClickListener(this);
            sound = (TextView) viewGroup.findViewById(R.id.sound);
            new_chat = (TextView) viewGroup.findViewById(R.id.new_chat);
            sound.setOnClickListener(this);
            new_chat.setOnClickListener(this);

            // Must run after sound and new_chat are assigned, because it sets their icons.
            initSetting();
        } else {
            if (viewGroup.getParent() != null) {
                ViewGroup parent = (ViewGroup) viewGroup.getParent();
                parent.removeView(viewGroup);
            }
        }
        return viewGroup;
    }

    void initSetting() {
        // The default "1" means a missing key shows as checked; only an exact "0" shows unchecked.
        if (preferenceHelper.getValue("_new_chat", "1").equals("0"))
            new_chat.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.uncheck), null);
        else {
            new_chat.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.checked), null);
        }

        if (preferenceHelper.getValue("_sound", "1").equals("0"))
            sound.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.uncheck), null);
        else
            sound.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.checked), null);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the preferences no longer hold this fragment.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    void dangxuat() {
        new AlertDialog.Builder(getActivity())
                .setMessage("Bạn có chắc chắn muốn đăng xuất không?")
                .setPositiveButton("Có", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The steps run in this order: the helper call, clearing the user and
                        // token, clearing the User, Message and Guest tables, finishing the
                        // activity, then starting SplashActivity.
                        CommonHelper.addDeviceFCM(getActivity(), true);
                        preferenceHelper.setMUser(null);
                        preferenceHelper.setToken("");
                        DatabaseHelper.clear(getActivity(), User.class);
                        DatabaseHelper.clear(getActivity(), Message.class);
                        DatabaseHelper.clear(getActivity(), Guest.class);
                        getActivity().finish();
                        startActivity(new Intent(getActivity(), SplashActivity.class));
                    }
                })
                .setNegativeButton("Không", new DialogInterface.OnClickListener() {

                    // The negative button only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    void sound() {
        // Flips the value. A missing key reads as "1" and becomes "0", and any value other than
        // "1", such as "2", becomes "1".
        if (preferenceHelper.getValue("_sound", "1").equals("1"))
            preferenceHelper.setValue("_sound", "0");
        else
            preferenceHelper.setValue("_sound", "1");
        // Redraws both icons from the stored values so the screen matches the new setting.
        initSetting();

    }

    void new_chat() {
        // Same flip rule as sound(), applied to "_new_chat".
        if (preferenceHelper.getValue("_new_chat", "1").equals("1"))
            preferenceHelper.setValue("_new_chat", "0");
        else
            preferenceHelper.setValue("_new_chat", "1");
        initSetting();
    }

    TextView sound, new_chat;

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; any other id is ignored.
        switch (v.getId()) {
            case R.id.dangxuat: {
                dangxuat();
                break;
            }
            case R.id.sound: {
                sound();
                break;
            }
            case R.id.new_chat: {
                new_chat();
                break;
            }
        }

    }
}
