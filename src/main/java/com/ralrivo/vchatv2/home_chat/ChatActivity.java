/*
 * Shows one support conversation with the customer whose id arrives in the "uss_sso_id" intent
 * extra, and lets the signed-in user send text, location links and images to that customer.
 * onCreate loads the partner from the local database or builds a placeholder guest, builds the
 * views, and binds an asynchronous Realm query of the conversation to a reversed RecyclerView
 * adapter. It then starts network requests for the partner's hash, tag suggestions and labels.
 * Once the hash arrives, sync stores server history and updates the label, blocked and swap-chat
 * views. Outgoing messages are saved locally before they are posted, and onDestroy unregisters the
 * receivers, marks the conversation read and may persist a guest partner.
 */
package com.ralrivo.vchatv2.home_chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aotasoft.utils.DecodeUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.td.http.HttpAsyncClientHelper;
import com.td.http.MyJSONObjectHttpResponseHandler;
import com.utils.JsonTool;
import com.utils.PreferenceHelper;
import com.ralrivo.vchatv2.BaseActivity;
import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.LabelItem;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.MessageHelper;
import com.ralrivo.vchatv2.beans.MyUser;
import com.ralrivo.vchatv2.beans.SuggestItem;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.connection.ConnectionHandler;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.helper.RealmHelper;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the toolbar, send, note, tag, camera, gallery, location, menu
 * and delete-label views all route through the one onClick switch below.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private ChatAdapterHolder adapter;
    private LinearLayoutManager layoutManager;
    private FrameLayout suggestView;
    /**
     * One fragment instance inside suggestView serves both the tag suggestion list and the label
     * list; which one it shows depends on whether the note or tag button last filled it.
     */
    private PopupSuggestFragment fragmentSuggest;

    private View llLabel, llBlockChat, ll_chat, tvSwapChat;
    private EditText edt_chat;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;


    private TextView tvLabel;
    /**
     * Either a Realm-managed User found by id in onCreate or a new unmanaged placeholder;
     * asyncData later writes the server's name, avatar and hash into this same object inside a
     * Realm transaction.
     */
    private User partner;


    /**
     * Zero means no label; initLabel hides the label strip for 0, and for any other value shows
     * the name of the dataLabel entry whose id string equals this number.
     */
    private int label_id = 0;
    /**
     * Filled only by getSuggest and never cleared, so it stays empty until that request returns;
     * the text watcher and the note button both read it.
     */
    private ArrayList<SuggestItem> dataSuggest = new ArrayList<>();
    private ArrayList<LabelItem> dataLabel = new ArrayList<>();

    private MyUser mUser;
    private PreferenceHelper preferenceHelper;
    private RealmResults<Message> messages;
    /**
     * Set to false when no stored User matched the id in onCreate; onDestroy uses it to decide
     * whether to save the placeholder partner with its last message.
     */
    boolean user_in_local = true;

    /**
     * Closes this chat screen when the swap-chat success broadcast arrives.
     */
    private BroadcastReceiver onHandleSwapChatSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChatActivity.this.finish();
        }
    };
    /**
     * Shows the blocked-chat banner when the block success broadcast arrives, reusing the same
     * path sync uses for a banned value of 1.
     */
    private BroadcastReceiver onHandleBlockChatSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initViewBanned(1);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_chat_box);
        // Both receivers are registered here and unregistered in onDestroy; the two must stay
        // paired, since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        IntentFilter swapchatFilter = new IntentFilter("vchat_swapchat_success");
        registerReceiver(onHandleSwapChatSuccess, swapchatFilter);
        IntentFilter blockchatFilter = new IntentFilter("vchat_blockchat_success");
        registerReceiver(onHandleBlockChatSuccess, blockchatFilter);

        preferenceHelper = new PreferenceHelper(this);
        mUser = preferenceHelper.getMUser();
        try {
            // Defaults to 0 when the extra is missing, and the lookup then runs with id 0.
            int uss_sso_id = getIntent().getIntExtra("uss_sso_id", 0);
            partner = DatabaseHelper.findFirst(this, User.class,"uss_sso_id", uss_sso_id);
            // Placeholder partner: the name is a fixed prefix followed by the id, and the time is
            // whole seconds, e.g. 1,700,000,000,000 ms becomes 1,700,000,000.
            if (partner == null) {
                user_in_local = false;
                partner = new User();
                partner.setUss_sso_id(uss_sso_id);
                partner.setUse_name("Kh\u00e1ch - " + uss_sso_id);
                partner.setTime((int) (System.currentTimeMillis() / 1000));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters: iniView needs partner for the title and info fragment, initChat must
        // create the adapter before getHistoryChat registers a listener that calls
        // adapter.setData, and the requests go last because their callbacks update views.
        iniView();

        initChat();
        getHistoryChat();
        asyncData();
        getSuggest();
        getLabel();
    }

    private void iniView() {
        //init drawer menu
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is kept in a field because onPostCreate and onConfigurationChanged must
        // forward to it.
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        InfoPartnerFragment infoPartnerFragment = new InfoPartnerFragment(partner);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitNow runs this transaction at once, while the suggest fragment below uses commit
        // and is queued.
        fragmentManager.beginTransaction().replace(R.id.infoFragment, infoPartnerFragment, "Info").commitNow();

        // Swap-chat and block-chat items both only toggle the right-hand drawer.
        infoPartnerFragment.setOnClickItem(new InfoPartnerFragment.OnClickItem() {
            @Override
            public void onClickSwapChat() {
                showMenuDrawer();
            }

            @Override
            public void onClickBlockChat() {
                showMenuDrawer();
            }
        });


        //Init view
        suggestView = (FrameLayout) findViewById(R.id.suggestView);
        fragmentSuggest = new PopupSuggestFragment();
        fragmentManager.beginTransaction().add(R.id.suggestView, fragmentSuggest, "Suggest").commit();


        // Positions index into dataSuggest or dataLabel, so they are valid only while the fragment
        // shows the same list onClick passed it. A suggestion replaces the whole input text; a
        // label goes to the server through setLabelForUser.
        fragmentSuggest.setOnClickItemFragment(new PopupSuggestFragment.OnClickItemFragment() {
            @Override
            public void onClickSuggestItem(int position) {
                suggestView.setVisibility(View.GONE);
                edt_chat.setText(dataSuggest.get(position).getTags_text());
            }

            @Override
            public void onClickLabelItem(int position) {
                suggestView.setVisibility(View.GONE);
                setLabelForUser(dataLabel.get(position));
            }
        });

        llLabel =  findViewById(R.id.llLabel);
        tvLabel =  (TextView) findViewById(R.id.tvLabel);
        findViewById(R.id.ivDeleteLabel).setOnClickListener(this);

        llBlockChat =  findViewById(R.id.llBlockChat);


        ((TextView) findViewById(R.id.title)).setText(partner.getUse_name());
        edt_chat = (EditText) findViewById(R.id.edt_chat);
        edt_chat.addTextChangedListener(chatWatcher);

        ll_chat =  findViewById(R.id.ll_chat);
        tvSwapChat =   findViewById(R.id.tvSwapChat);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);

        findViewById(R.id.note).setOnClickListener(this);
        findViewById(R.id.tag).setOnClickListener(this);
        findViewById(R.id.camera).setOnClickListener(this);
        findViewById(R.id.gallery).setOnClickListener(this);
        findViewById(R.id.location).setOnClickListener(this);
        findViewById(R.id.menu_more).setOnClickListener(this);//menu more

        ((ImageView) findViewById(R.id.menu_more)).getDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the drawer indicator match whether the drawer was left open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Hides the keyboard first, then toggles the drawer that slides from the right edge.
     */
    private void showMenuDrawer() {
        hideKeyboard();
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);

        } else {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    private void initChat() {
        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        adapter = new ChatAdapterHolder(this, partner);
        layoutManager = new LinearLayoutManager(this);
        // Reverse layout draws item 0 at the bottom; with the query sorted by cha_id descending,
        // the newest message sits at the bottom and the list starts scrolled there.
        layoutManager.setReverseLayout(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setAdapter(adapter);
    }


    /**
     * Scans every loaded label; if none matches, for example when sync returns before getLabel has
     * filled dataLabel, the strip is shown with its previous text unchanged.
     */
    private void initLabel() {
        if (label_id == 0) {
            llLabel.setVisibility(View.GONE);

        } else {
            llLabel.setVisibility(View.VISIBLE);
            for (int i = 0; i < dataLabel.size(); i++) {
                // Ids are compared as strings, so label_id 5 matches an entry whose getId is "5".
                if (dataLabel.get(i).getId().equals(String.valueOf(label_id))) {
                    tvLabel.setText(dataLabel.get(i).getName());
                }
            }
        }
    }

    /**
     * Only 1 shows the banner; any other value, including the 0 optInt gives for a missing key,
     * hides it.
     */
    private void initViewBanned(int banned) {
        if (banned == 1) {
            llBlockChat.setVisibility(View.VISIBLE);
        } else {
            llBlockChat.setVisibility(View.GONE);
        }
    }

    private void initSwapChatView(int support_id) {
        // Zero (no supporter, or the key missing) or the current user's own id keeps the input
        // row; any other id shows the swap notice instead. With mUser.id "12", support_id 12 shows
        // input and 34 shows the notice. A non-numeric mUser.id makes parseInt throw
        // NumberFormatException.
        if (support_id == 0 || support_id == Integer.parseInt(mUser.id)) {
            ll_chat.setVisibility(View.VISIBLE);
            tvSwapChat.setVisibility(View.GONE);
        } else {
            ll_chat.setVisibility(View.GONE);
            tvSwapChat.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Saves the message before posting so the Realm query's listener shows it at once; failures
     * are only logged and the local copy stays. A 200 response that has a "data" key is passed
     * whole to ConnectionHandler.onChatMessage.
     */
    void sendMsg(final Message pOMsg) {
        DatabaseHelper.save(pOMsg, this);
        HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, JSONObject json, Throwable error) {
                Log.e("ChatLog", "sendMsg fail");
            }

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                Log.e("ChatLog","sendMsg onSuccess "+json.toString());
                if (statusCode == 200) {
                    try {
                        if (json.has("data")) {
                            ConnectionHandler.onChatMessage(ChatActivity.this,json.toString(),true);
                        }

                    } catch (Exception ignored) {
                    }
                }
            }
        });
        // The fifth argument is 1 for messages of type "image" and 0 otherwise; the current user's
        // first and last name is sent as both the admin and the support name.
        client.send_msg(
                preferenceHelper.getAdminId(),
                partner.getUss_sso_id(),
                mUser.first_name + " " + mUser.last_name, //admin name
                partner.getUse_name(),//customer name
                pOMsg.getType().equals("image") ? 1 : 0,
                pOMsg.getCha_message(),
                "",
                partner.getHash(),
                mUser.id, //support_id
                mUser.first_name + " " + mUser.last_name, //support_name
                mUser.avatar, //support_image
                pOMsg.getVgc_time(),
                1,
                pOMsg.getCha_time()

        );
    }

    private void getHistoryChat() {
        // The async query starts empty; its listener fires once the results load and again after
        // every later change, including saves from sendMsg and sync. It is kept in a field so
        // onDestroy can remove the listener.
        messages = DatabaseHelper.findAllSortedAsync(this, Message.class, "conversation_id", partner.getUss_sso_id(), "cha_id", Sort.DESCENDING);
        messages.addChangeListener(messageCallback);
    }

    /**
     * Hands the live, cha_id-descending results to the adapter on every change.
     */
    RealmChangeListener messageCallback = new RealmChangeListener<RealmResults<Message>>() {
        @Override
        public void onChange(final RealmResults<Message> messages) {
            adapter.setData(messages);
        }
    };

    /**
     * Fetches the partner's name, avatar and hash. A missing "name" or "avatar" makes getString
     * throw before the transaction opens, so partner is left unchanged.
     */
    private void asyncData() {
        HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, JSONObject json, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                try {
                    Realm realm = RealmHelper.getInstance(ChatActivity.this);
                    String name = json.getString("name"), avatar = json.getString("avatar");
                    // The writes happen inside a transaction because partner may be a
                    // Realm-managed object, which Realm only lets you change inside one.
                    realm.beginTransaction();
                    partner.setHash(json.optString("hash"));
                    partner.setUse_name(name);
                    partner.setUse_image(avatar);
                    realm.commitTransaction();
                    ((TextView) findViewById(R.id.title)).setText(partner.getUse_name());
                    // History needs the hash from this response, so sync runs only after get_hash
                    // succeeds with a non-empty hash.
                    if (!TextUtils.isEmpty(partner.getHash())) sync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        client.get_hash(preferenceHelper.getAdminId(), partner.getUss_sso_id(), preferenceHelper.getHashSetting());
    }

    /**
     * Each server message is tagged with this conversation id, marked read, and has cha_message
     * copied into its text before the batch is saved. A missing "msg" array or any message that
     * fails to parse aborts the whole method, so nothing is saved and the label, banned and swap
     * views stay as they were.
     */
    private void sync() {
        HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, JSONObject json, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                try {
                    JSONArray jsonArray = json.getJSONArray("msg");
                    List<Message> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Message msg = JsonTool.getMapper().readValue(object.toString(), Message.class);
                        if (msg != null) {
                            msg.setConversation_id(partner.getUss_sso_id());
                            msg.setIs_read(true);
                            msg.setText(msg.getCha_message());
                            list.add(msg);
                        }
                    }
                    // Saving the batch triggers messageCallback through the query from
                    // getHistoryChat, which refreshes the list.
                    DatabaseHelper.save(list, ChatActivity.this);
                    // optInt returns 0 for a missing key, which means no label, not banned and no
                    // supporter for the three checks below.
                    label_id = json.optInt("label_id");
                    initLabel();
                    int banned = json.optInt("banned");
                    initViewBanned(banned);
                    int support_id = json.optInt("support_id");
                    initSwapChatView(support_id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        client.get_history_chat(preferenceHelper.getAdminId(), partner.getUss_sso_id(), partner.getHash());
    }

    /**
     * Appends to dataSuggest without clearing it, so it relies on being called once. A parse error
     * stops the loop and keeps the items read so far; if the third item fails, the first two
     * remain.
     */
    private void getSuggest() {
        HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, JSONObject json, Throwable error) {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                try {
                    JSONArray jsonArray = json.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        SuggestItem suggestItem = new ObjectMapper().readValue(jsonArray.getString(i), SuggestItem.class);
                        dataSuggest.add(suggestItem);
                    }
                } catch (Exception ignored) {

                }
            }
        });
        client.get_tags(preferenceHelper.getAdminId(), preferenceHelper.getHashSetting());

    }

    /**
     * Works like getSuggest for dataLabel; a parse error is logged and the labels read before it
     * stay.
     */
    private void getLabel() {
        HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                try {
                    JSONArray jsonArray = json.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        LabelItem labelItem = new ObjectMapper().readValue(jsonArray.getString(i), LabelItem.class);
                        dataLabel.add(labelItem);
                    }
                } catch (Exception e) {
                    Log.e("ChatLog", "parse label error" + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject headers, Throwable throwable) {
            }
        });
        client.getLabels(preferenceHelper.getAdminId(), preferenceHelper.getHashSetting());
    }

    /**
     * The shown label changes only when the server answers status 1; any other status, or a
     * failure, leaves label_id and the strip as they were.
     */
    private void setLabelForUser(final LabelItem labelItem) {
        HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                int status = json.optInt("status");
                if (status == 1) {
                    label_id = Integer.parseInt(labelItem.getId());
                    initLabel();
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject headers, Throwable throwable) {
            }
        });

        client.setLabel(preferenceHelper.getAdminId(), partner.getUss_sso_id(),
                preferenceHelper.getHashSetting(), "update", labelItem.getId());
    }

    /**
     * The client is built up front but the request goes out only from the dialog's negative
     * button; the positive button only dismisses. The current label_id is sent as a string, and
     * status 1 resets it to 0, which hides the strip.
     */
    private void deleteLabelForUser() {
        final HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                int status = json.optInt("status");
                if (status == 1) {
                    label_id = 0;
                    initLabel();
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject headers, Throwable throwable) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setTitle("vChat");
        builder.setMessage("B\u1ea1n c\u00f3 mu\u1ed1n x\u00f3a nh\u00e3n n\u00e0y kh\u00f4ng?");
        builder.setNegativeButton("C\u00f3", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                client.setLabel(preferenceHelper.getAdminId(), partner.getUss_sso_id(),
                        preferenceHelper.getHashSetting(), "del", String.valueOf(label_id));
            }
        });
        builder.setPositiveButton("Kh\u00f4ng", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // ----------------------- Camera -------------------------
    private static final int PICK_PHOTO = 100;
    /**
     * Request codes that onActivityResult uses to tell the gallery selector and camera results
     * apart.
     */
    private static final int PICK_PHOTO_SELECTOR = 101;
    private static final int CAPTURE_PHOTO = 200;
    /**
     * The selector's last result, passed back as the default selection when the gallery opens
     * again; pickPhoto empties this same list after sending.
     */
    ArrayList<String> mSelectPath;

    /**
     * Returns without opening anything when checkPermissionImage returns false; otherwise starts
     * the selector in single mode with the camera option shown.
     */
    public void openGallery() {
        if (!checkPermissionImage())return;
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // whether show camera
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        // max select image amount
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
        // select mode (MultiImageSelectorActivity.MODE_SINGLE OR MultiImageSelectorActivity.MODE_MULTI)
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
        if (mSelectPath != null && mSelectPath.size() > 0) {
            intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, mSelectPath);
        }
        startActivityForResult(intent, PICK_PHOTO_SELECTOR);
    }

    /**
     * No output URI is supplied, so the camera app returns a small thumbnail Bitmap in the
     * result's "data" extra, which onActivityResult reads.
     */
    public void takeImage() {
        if (!checkPermissionImage())return;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAPTURE_PHOTO);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_PHOTO:
                    //get bitmap from camera
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    if (bitmap == null) {
                        Toast.makeText(this, "B\u1ea1n ch\u01b0a ch\u1ecdn \u1ea3nh!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // convert bitmap to byte
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encodes as JPEG at quality 75 into memory; addMsgImage wraps the bytes as
                    // the upload stream.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    byte[] imageData = stream.toByteArray();
                    String fileName = "";
                    //upload server

                    addMsgImage("file:///" + fileName, imageData);
                    break;
                // Resolves the returned content URI to a file path through the MediaStore DATA
                // column, then asks DecodeUtils.decode for an 800 by 800 target. Any exception on
                // the way, such as a null cursor, is caught and nothing is sent.
                case PICK_PHOTO:
                    try {
                        //get bitmap
                        Uri uriImage = data.getData();

                        // Lay duong dan anh tu URI
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        // Tiep xuc voi Content Resolver de tra ve URI globally.
                        Cursor cs = getContentResolver().query(uriImage, filePathColumn, null, null, null);

                        cs.moveToFirst();

                        int columnIndex = cs.getColumnIndex(filePathColumn[0]);
                        String imagePath = cs.getString(columnIndex);

                        Uri imgURI = Uri.parse(imagePath);
                        int TARGET_IMAGE_SIZE = 800;
                        bitmap = DecodeUtils.decode(this, imgURI, TARGET_IMAGE_SIZE, TARGET_IMAGE_SIZE);

                        if (bitmap == null) {
                            Toast.makeText(this, "B\u1ea1n ch\u01b0a ch\u1ecdn \u1ea3nh!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // convert bitmap to byte
                        stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                        imageData = stream.toByteArray();

                        //upload server
                        addMsgImage("file:///" + imagePath, imageData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The selector returns its chosen file paths under EXTRA_RESULT.
                case PICK_PHOTO_SELECTOR:
                    mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                    pickPhoto(mSelectPath);
                    break;
            }
        }
    }
    /**
     * Only the first path is used. It is decoded in full and re-encoded as JPEG at quality 50; if
     * the file cannot be decoded, the exception from compress is caught and nothing is uploaded.
     */
    void pickPhoto( ArrayList<String> list) {
        if (list.size() > 0) {
            // The message starts with empty text, then holds the local path; uploadImage replaces
            // that with the server link before sending.
            Message message = MessageHelper.createImageMessage("", partner.getUss_sso_id(), ChatActivity.this);
            message.setCha_message(list.get(0));
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(message.getCha_message());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                byte[] bytes = stream.toByteArray();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                uploadImage(message, byteArrayInputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        list.clear();
    }
    /**
     * Wraps the already encoded bytes as a stream and uploads them as a new image message.
     */
    private void addMsgImage(String fileName, byte[] imageData) {
        Message message = MessageHelper.createImageMessage("", partner.getUss_sso_id(), ChatActivity.this);
        message.setCha_message(fileName);
        ByteArrayInputStream inputData = new ByteArrayInputStream(imageData);
        uploadImage(message, inputData);
    }

    /**
     * Posts a multipart form with the admin id, the hash setting and the image as "image.jpg". A
     * non-empty "error" shows a toast; otherwise the "data" link becomes the message text and
     * sendMsg saves and posts it. The message is stored locally only after a successful upload, so
     * a failed upload leaves nothing in the list.
     */
    void uploadImage(final Message oMsg, InputStream inputStream) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("sso_id", "" + preferenceHelper.getAdminId());
        requestParams.put("hash", preferenceHelper.getHashSetting());
        requestParams.put("picture", inputStream, "image.jpg");
        AsyncHttpClient client = new AsyncHttpClient();
        String link = HttpAsyncClientHelper.getServiceUrl("upload_image");
        client.post(link, requestParams, new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                try {
                    String error = json.getString("error");
                    if (!error.equals(""))
                        Toast.makeText(ChatActivity.this, "File \u1ea3nh qu\u00e1 l\u1edbn.", Toast.LENGTH_SHORT).show();
                    else {
                        String linkImage = json.getString("data");
                        oMsg.setCha_message(linkImage);
                        sendMsg(oMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject headers, Throwable throwable) {
            }
        });
    }

    /**
     * Empty input is ignored but whitespace-only text is sent; the field is cleared before the
     * message is built.
     */
    void clickButtonSend() {
        String textMsg = edt_chat.getText().toString();
        if (textMsg == null || textMsg.equalsIgnoreCase(""))
            return;
        edt_chat.setText("");
        Message message = MessageHelper.createTextMessage(textMsg, partner.getUss_sso_id(), ChatActivity.this);
        sendMsg(message);
    }

    /**
     * Sends a map query link built from the coordinates stored in preferences; if either is empty
     * it shows a toast and sends nothing.
     */
    public void sendLocation() {
        String lat = preferenceHelper.getValue("latitude");
        String lng = preferenceHelper.getValue("longitude");
        if (lat.equals("") || lng.equals("")) {
            Toast.makeText(ChatActivity.this, "\u0110ang l\u1ea5y v\u1ecb tr\u00ed. Vui l\u00f2ng th\u1eed l\u1ea1i", Toast.LENGTH_LONG).show();
            return;
        }

        String maps = "http://maps.google.com/maps?q=%s,%s";
        // The two %s slots take latitude then longitude, so "1.5" and "2.5" give the query
        // "1.5,2.5".
        String linkLocation = String.format(maps, lat, lng);
        Message message = MessageHelper.createTextMessage(linkLocation, partner.getUss_sso_id(), ChatActivity.this);
        sendMsg(message);
    }

    /**
     * Expands a "#tag" followed by a space into that tag's text as the user types.
     */
    private TextWatcher chatWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // expand "#tag " into the tag's text
            for (int i = 0; i < dataSuggest.size(); i++) {
                // A tag matches only once a space follows it, so typing "#hi" does nothing until
                // the space; with tag "hi" and text "Hello", "say #hi " becomes "say Hello ".
                if (s.toString().contains("#" + dataSuggest.get(i).getTags() + " ")) {

                    // The watcher is detached around setText because setText would otherwise call
                    // afterTextChanged again from inside itself.
                    edt_chat.removeTextChangedListener(chatWatcher);
                    edt_chat.setText(s.toString().replace("#" + dataSuggest.get(i).getTags(), dataSuggest.get(i).getTags_text()));
                    // Puts the cursor one character before the end, i.e. before the trailing
                    // space; a 10-character result gets selection 9.
                    edt_chat.setSelection(edt_chat.getText().length() - 1);
                    edt_chat.addTextChangedListener(chatWatcher);
                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        // Note and tag share suggestView: tapping either while it is visible hides it, whichever
        // list it shows, and each shows a toast instead when its list has not loaded or is empty.
        switch (v.getId()) {

            case R.id.btn_back:
                hideKeyboard();
                finish();
                break;
            case R.id.btn_send:
                clickButtonSend();
                break;
            case R.id.note:
                if (suggestView.getVisibility() == View.VISIBLE) {
                    suggestView.setVisibility(View.GONE);
                } else {
                    if (dataSuggest.size() > 0) {
                        suggestView.setVisibility(View.VISIBLE);
                        fragmentSuggest.setDataSuggest(dataSuggest);
                    } else
                        Toast.makeText(this, "B\u1ea1n ch\u01b0a c\u00e0i \u0111\u1eb7t tag cho t\u00e0i kho\u1ea3n!", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tag:
                if (suggestView.getVisibility() == View.VISIBLE) {
                    suggestView.setVisibility(View.GONE);
                } else {
                    if (dataLabel.size() > 0) {
                        suggestView.setVisibility(View.VISIBLE);
                        fragmentSuggest.setDataLabel(dataLabel);
                    } else
                        Toast.makeText(this, "Kh\u00f4ng c\u00f3 tag cho t\u00e0i kho\u1ea3n!", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.camera:
                takeImage();
                break;
            case R.id.gallery:
                openGallery();
                break;
            case R.id.location:
                // sendLocation reads the stored coordinates right after requestLocation(true) is
                // called, so it sends whatever values were already saved.
                requestLocation(true);
                sendLocation();
                break;
            case R.id.menu_more:
                showMenuDrawer();
                break;
            case R.id.ivDeleteLabel:
                deleteLabelForUser();
                break;

        }
    }


    /**
     * Removes the Realm listener so the adapter gets no updates after the activity is gone, and
     * marks this conversation read.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onHandleSwapChatSuccess);
        unregisterReceiver(onHandleBlockChatSuccess);
        messages.removeChangeListener(messageCallback);
        DatabaseHelper.markReadMsg(this, partner.getUss_sso_id());
        // Only a partner that was not in the database and has messages is saved. The adapter's
        // item at its last position becomes the partner's last message and supplies its time; if
        // reading it throws, the partner is still saved with an empty last-message list.
        if(!user_in_local && adapter.getItemCount() > 0 ){
            RealmList<Message> messageList = new RealmList<>();
            try {
                messageList.add(adapter.getItem(adapter.getItemCount()-1));
                partner.setTime(adapter.getItem(adapter.getItemCount()-1).getCha_time());
            } catch (Exception e) {
                e.printStackTrace();
            }
            partner.setLast_msg(messageList);
            DatabaseHelper.save(partner, this);
        }
    }
}
