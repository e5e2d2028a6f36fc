/*
 * Opens ChatActivity for customers held by the test server and checks the history layout, sending,
 * quick replies, labels, images and location. open() makes sure the customer exists on the server,
 * signs in, starts the activity and waits until the list matches the server's history, filling the
 * chat and list fields that the other helpers read. sent() counts the account's messages whose
 * server copy has been stored, and the tests use it to wait for asynchronous sends. openPopup()
 * opens a suggestion panel and lays it out so that its rows can be clicked.
 */
package com.ralrivo.vchatv2.home_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import chatserver.ChatServer;

import com.ralrivo.vchatv2.AppTest;
import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.helper.RealmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatActivityTest extends AppTest {
    /**
     * Both fields are set by open() and replaced on each call.
     */
    ChatActivity chat;
    RecyclerView list;

    private ChatServer.Customer open(int ssoId) throws Exception {
        // A first visitor message creates the customer and its conversation on the server when it
        // does not exist yet.
        if (server.customer(account, ssoId) == null) {
            post("visitor_send", "uid", String.valueOf(ssoId), "msg", "Chào shop", "ip", "14.160.9.9");
        }
        signIn(AN, AN_PASSWORD);
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("uss_sso_id", ssoId)).setup().get();
        list = chat.findViewById(R.id.mRecyclerView);
        final ChatServer.Customer customer = server.customer(account, ssoId);
        // The history is loaded asynchronously, so the test waits until the adapter holds as many
        // items as the server's message list.
        waitFor(() -> list.getAdapter().getItemCount() == customer.messages.size());
        return customer;
    }

    private List<Message> messages(int ssoId) {
        return RealmHelper.getInstance(app).where(Message.class).equalTo("conversation_id", ssoId).findAll();
    }

    /** The server's copies of sent messages: stored, no longer local. */
    private int sent(int ssoId, String type) {
        int count = 0;
        for (Message m : messages(ssoId)) {
            // Counts messages owned by the account's admin that are no longer local and have the
            // given type.
            count += m.getCha_owner_id() == account.admin_id && !m.is_local() && m.getType().equals(type) ? 1 : 0;
        }
        return count;
    }

    private View view(int id) {
        return chat.findViewById(id);
    }

    private RecyclerView openPopup(final int button) throws Exception {
        // The click repeats on each poll until the suggestion panel is visible.
        waitFor(() -> {
            view(button).performClick();
            return view(R.id.suggestView).getVisibility() == View.VISIBLE;
        });
        RecyclerView popup = view(R.id.suggestView).findViewById(R.id.mRecyclerView);
        // Laying out the popup list creates its child rows, so getChildAt works.
        layout(popup);
        return popup;
    }

    @Test
    public void showsHistoryOwnOnTheRightWithLabelAndBars() throws Exception {
        List<Map<String, Object>> labels = account.labels;
        // Customer 505 is opened with no labels to show that the label bar stays hidden. The
        // finally restores the list for the opens that follow.
        account.labels = new ArrayList<>();
        try {
            open(505);
        } finally {
            account.labels = labels;
        }
        assertEquals(View.GONE, view(R.id.llLabel).getVisibility());

        open(501);
        ChatAdapterHolder adapter = (ChatAdapterHolder) list.getAdapter();
        assertEquals("Áo này còn size M không?", adapter.getItem(0).getCha_message());
        // Customer messages sit on the left and the account's own messages on the right.
        assertEquals(ChatAdapterHolder.TYPE_LEFT, adapter.getItemViewType(0));
        assertEquals("Chào bạn Lan", adapter.getItem(1).getCha_message());
        assertEquals(ChatAdapterHolder.TYPE_RIGHT, adapter.getItemViewType(1));
        assertEquals(View.VISIBLE, view(R.id.ll_chat).getVisibility());
        assertEquals(View.GONE, view(R.id.llBlockChat).getVisibility());

        ChatServer.Customer hoa = server.customer(account, 503);
        // With a label and a ban set on the server, opening hides the input, shows the block bar
        // and shows label 2's text.
        hoa.label_id = 2;
        hoa.banned = 1;
        open(503);
        waitFor(() -> view(R.id.tvSwapChat).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.ll_chat).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llBlockChat).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llLabel).getVisibility());
        assertEquals("Cần gọi lại", ((TextView) view(R.id.tvLabel)).getText().toString());
    }

    @Test
    public void textsSentAtOnceShowLocalThenTheServersCopies() throws Exception {
        final ChatServer.Customer customer = open(510);
        ((EditText) view(R.id.edt_chat)).setText("Dạ");
        view(R.id.btn_send).performClick();
        ((EditText) view(R.id.edt_chat)).setText("Cảm ơn chị");
        view(R.id.btn_send).performClick();
        // Both sends are stored as local messages straight away, before the server answers.
        List<Message> local = RealmHelper.getInstance(app).where(Message.class).equalTo("conversation_id", 510).equalTo("is_local", true).findAll();
        assertEquals(2, local.size());
        // Three messages are the opening visitor message plus the two sent ones, whose server
        // copies replace the local ones.
        waitFor(() -> sent(510, "text") == 2 && messages(510).size() == 3);
        ChatAdapterHolder adapter = (ChatAdapterHolder) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 3 && !adapter.getItem(0).is_local() && !adapter.getItem(1).is_local());
        // Compared as sets, since the order of the two sent messages is not fixed.
        Set<Object> shown = new HashSet<>(), stored = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            shown.add(adapter.getItem(i).getCha_message());
            stored.add(customer.messages.get(i + 1).get("cha_message"));
        }
        assertEquals(new HashSet<Object>(Arrays.asList("Dạ", "Cảm ơn chị")), shown);
        assertEquals(shown, stored);
    }

    @Test
    public void quickReplyFillsTheInputAndHashTagExpands() throws Exception {
        open(501);
        // The first quick reply fills the input with its tag text and closes the panel.
        openPopup(R.id.note).getChildAt(0).performClick();
        EditText input = (EditText) view(R.id.edt_chat);
        assertEquals(account.tags.get(0).get("tags_text"), input.getText().toString());
        assertEquals(View.GONE, view(R.id.suggestView).getVisibility());
        // Typing a tag followed by a space expands it in place: "#ship " becomes the second tag's
        // text plus the space.
        input.setText("Dạ #ship ");
        assertEquals("Dạ " + account.tags.get(1).get("tags_text") + " ", input.getText().toString());
        input.setText("#usd ");
        assertEquals(account.tags.get(2).get("tags_text") + " ", input.getText().toString());
    }

    @Test
    public void labelIsSetFromThePopupAndRemovedAfterTheQuestion() throws Exception {
        final ChatServer.Customer customer = open(520);
        // Choosing the first label option sets label_id 1 on the server.
        openPopup(R.id.tag).getChildAt(0).performClick();
        waitFor(() -> customer.label_id == 1 && "Khách quen".equals(((TextView) view(R.id.tvLabel)).getText().toString()));
        assertEquals(View.VISIBLE, view(R.id.llLabel).getVisibility());

        view(R.id.ivDeleteLabel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> customer.label_id == 0 && view(R.id.llLabel).getVisibility() == View.GONE);
    }

    @Test
    public void imagesFromCameraAndGalleryAreUploadedAndSent() throws Exception {
        final ChatServer.Customer customer = open(530);
        shadowOf(app).grantPermissions(permission.CAMERA, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.camera).performClick();
        // The camera button starts an image-capture intent for a result.
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result carries the bitmap in the "data" extra, which the chat uploads and
        // sends as an image.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        waitFor(() -> sent(530, "image") == 1);

        // A real JPEG file is written for the gallery result to point at.
        File photo = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        view(R.id.gallery).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        // The picker activity is built from the launched intent to check that it starts.
        Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup();
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(photo.getPath());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, chosen));
        waitFor(() -> sent(530, "image") == 2);

        // Server messages 1 and 2 are the two images, and each one's text is a URL that serves the
        // upload.
        for (Map<String, Object> m : customer.messages.subList(1, 3)) {
            assertEquals("image", m.get("type"));
            HttpURLConnection served = (HttpURLConnection) new URL((String) m.get("cha_message")).openConnection();
            assertEquals(200, served.getResponseCode());
        }
    }

    @Test
    public void locationIsSentAsAMapsLinkAndShownAsAMap() throws Exception {
        open(540);
        view(R.id.location).performClick();
        // With no location available yet, the button only shows a toast.
        assertEquals("Đang lấy vị trí. Vui lòng thử lại", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(21.0285);
        location.setLongitude(105.8542);
        // Enabling GPS and simulating a fix gives the next click a location to send.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
        view(R.id.location).performClick();
        waitFor(() -> sent(540, "text") == 1);
        ChatAdapterHolder adapter = (ChatAdapterHolder) list.getAdapter();
        waitFor(() -> !adapter.getItem(0).is_local());
        // The link is the coordinates joined by a comma, 21.0285 and 105.8542 here.
        assertEquals("http://maps.google.com/maps?q=21.0285,105.8542", adapter.getItem(0).getCha_message());
        layout(list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        // A maps link is shown as a map image in the own-message row, with the text view hidden.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.ll_img_mine).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.txt_msg).getVisibility());
    }
}
