/*
 * Binds a conversation's messages to a RecyclerView, with the user's own messages on the right and
 * the partner's on the left. setData takes the list, records where each run of consecutive
 * same-side messages starts and ends, then refreshes the whole list. onBindViewHolder reads those
 * four maps to choose a bubble background, top padding and, on the left, the avatar. Each row
 * shows an image, a static map preview for a location link, or HTML text with links. Sides are
 * computed again on each call from the stored admin id, so the maps match only while the list and
 * that id stay the same.
 */
package com.ralrivo.vchatv2.home_chat;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aotasoft.utils.Utils;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.squareup.picasso.Picasso;
import com.utils.PreferenceHelper;
import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.UIControls.MyCircleImageView;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatAdapterHolder extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * View types: TYPE_RIGHT for messages whose owner id equals the stored admin id, TYPE_LEFT for
     * all others.
     */
    static  final int TYPE_RIGHT = 0;
    static  final int TYPE_LEFT = 1;
    private Context context;
    private PreferenceHelper preferenceHelper;
    private List<Message> msgChats = new ArrayList<>();
    LayoutInflater inflater;

    /**
     * Positions mapped to true, filled by setData. tops_left holds the last index of each run of
     * partner messages and bottom_left the first; a one-message run is in both. Only the presence
     * of a key is read.
     */
    HashMap<Integer,Boolean> tops_left = new HashMap<>();
    HashMap<Integer,Boolean> bottom_left = new HashMap<>();

    /**
     * Same as the left maps, but for runs of the user's own messages.
     */
    HashMap<Integer,Boolean> tops_right = new HashMap<>();
    HashMap<Integer,Boolean> bottom_right = new HashMap<>();

    private User partner;

    public ChatAdapterHolder(Context context,User partner) {
        this.context = context;
        preferenceHelper = new PreferenceHelper(context);
        inflater = LayoutInflater.from(context);
        this.partner = partner;
    }

    /**
     * Replaces the list and rebuilds the run maps before notifyDataSetChanged, so every bind sees
     * maps that match the list. Example with sides L,L,R,L: tops_left {1,3}, bottom_left {0,3},
     * tops_right {2}, bottom_right {2}. Position 0 binds as a bottom, 1 as a top, and 2 and 3 as
     * single bubbles.
     */
    public void setData(List<Message> msgChats) {
        this.msgChats = msgChats;
        tops_left.clear();
        tops_right.clear();
        bottom_left.clear();
        bottom_right.clear();
        // Walks the pairs (i, i+1) from the end. A run's top is the final message or a message
        // whose next one is on the other side. At least two messages are needed for this loop to
        // run.
        for(int i=msgChats.size()-2;i>=0;i--){
            if(getItemViewType(i+1) == TYPE_LEFT && i+1 == msgChats.size() -1){
                tops_left.put(i+1,true);
            }else if(getItemViewType(i) == TYPE_LEFT && getItemViewType(i+1) == TYPE_RIGHT){
                tops_left.put(i,true);
            }

            if(getItemViewType(i+1) == TYPE_RIGHT  && i+1 == msgChats.size() -1){
                tops_right.put(i+1,true);
            }else if(getItemViewType(i) == TYPE_RIGHT  && getItemViewType(i+1) == TYPE_LEFT){
                tops_right.put(i,true);
            }
        }

        // Walks the pairs (i-1, i) from the start. A run's bottom is message 0 or a message whose
        // previous one is on the other side.
        for(int i=1;i< getItemCount();i++){
            if(getItemViewType(i-1) == TYPE_LEFT && i-1 == 0){
                bottom_left.put(i-1,true);
            }else if(getItemViewType(i) == TYPE_LEFT && getItemViewType(i-1) == TYPE_RIGHT){
                bottom_left.put(i,true);
            }

            if(getItemViewType(i-1) == TYPE_RIGHT && i-1 == 0){
                bottom_right.put(i-1,true);
            }else if(getItemViewType(i) == TYPE_RIGHT && getItemViewType(i-1) == TYPE_LEFT){
                bottom_right.put(i,true);
            }
        }

        // With one message both loops are skipped, so it is marked as both top and bottom and
        // binds as a single bubble. An empty list leaves all maps empty.
        if(getItemCount() == 1 && getItemViewType(0) == TYPE_LEFT){
            bottom_left.put(0,true);
            tops_left.put(0,true);
        }
        if(getItemCount() == 1 && getItemViewType(0) == TYPE_RIGHT){
            bottom_right.put(0,true);
            tops_right.put(0,true);
        }
        notifyDataSetChanged();
    }

    public Message getItem(int position){
        return msgChats.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The side is read from preferences on each call, so setData and binding only agree while
        // the admin id stays the same.
        if(msgChats.get(position).getCha_owner_id() == preferenceHelper.getAdminId()){
            return TYPE_RIGHT;
        }else{
            return TYPE_LEFT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType){
            case TYPE_RIGHT:
                view = inflater.inflate(R.layout.item_chat_right, parent, false);
                return new MyHolderChatRight(view);
            case TYPE_LEFT:
                view = inflater.inflate(R.layout.item_chat_left, parent, false);
                return new MyHolderChatLeft(view);
        }
        // Reached only for a view type other than the two that getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final Message msgChat = msgChats.get(i);
        // Shared by the image views on both sides. It opens the message text in a browser only
        // when the text contains maps.google.com and q=, so a click on a plain photo does nothing.
        View.OnClickListener clickLink = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(msgChat.getText().contains("maps.google.com") && msgChat.getText().contains("q=")) {
                    Utils.openBrowser(msgChat.getText(), context);
                }
            }
        };
        int type = getItemViewType(i);
        switch (type){
            case TYPE_RIGHT:
                MyHolderChatRight vhRight = (MyHolderChatRight) viewHolder;
                // Bubble shape follows the run position: single when in both maps, then top, then
                // bottom, else center. Top padding is shown only for single and top bubbles, which
                // opens a gap between runs.
                if(tops_right.containsKey(i) && bottom_right.containsKey(i)) {
                    vhRight.txtMsg.setBackgroundResource(R.drawable.bg_single_typeright);
                    vhRight.padding_top.setVisibility(View.VISIBLE);
                }else if(tops_right.containsKey(i)){
                    vhRight.padding_top.setVisibility(View.VISIBLE);
                    vhRight.txtMsg.setBackgroundResource(R.drawable.bg_top_typeright);
                }else if(bottom_right.containsKey(i)){
                    vhRight.padding_top.setVisibility(View.GONE);
                    vhRight.txtMsg.setBackgroundResource(R.drawable.bg_bottom_typeright);
                }else{
                    vhRight.txtMsg.setBackgroundResource(R.drawable.bg_center_typeright);
                    vhRight.padding_top.setVisibility(View.GONE);
                }
                // Image messages replace the text bubble with the photo container.
                if (msgChat.getType().equalsIgnoreCase("image")) {
                    vhRight.ll_img_mine.setVisibility(View.VISIBLE);
                    vhRight.txtMsg.setVisibility(View.GONE);
                    vhRight.imgPhoto.setPadding(15, 10, 10, 10);
                    String photoPath = msgChat.getText();
                    // Own images take their path from the text field and fall back to cha_message
                    // when it is empty.
                    if (TextUtils.isEmpty(photoPath)) {
                        photoPath = msgChat.getCha_message();
                    }
                    if (!photoPath.startsWith("http") && !photoPath.startsWith("file")) {
                        photoPath = "file:///" + photoPath;
                    }
                    if (!TextUtils.isEmpty(photoPath)) {
                        Picasso.with(context).load(photoPath).into(vhRight.imgPhoto);
                    }
                } else {
                    boolean isMapLink=false;
                    String strGoogleMap="maps.google.com";
                    String strQ="q=";
                    String address="";
                    // Location links get a static map preview instead of text
                    try {
                        Uri gmmIntentUri ;
                        if(msgChat.getText().contains(strGoogleMap) && msgChat.getText().contains(strQ))
                        {
                            gmmIntentUri = Uri.parse(msgChat.getText());
                            // If the link has no q parameter, getQueryParameter gives null,
                            // address.equals throws, and the outer catch shows the message as
                            // text. An empty q also falls back to text.
                            address = gmmIntentUri.getQueryParameter("q");
                            if(!address.equals(""))
                            {
                                isMapLink=true;
                                try {
                                    vhRight.ll_img_mine.setVisibility(View.VISIBLE);
                                    vhRight.txtMsg.setVisibility(View.GONE);
                                    vhRight.imgPhoto.setPadding(15, 10, 10, 10);
                                    String format = "https://maps.googleapis.com/maps/api/staticmap?center=%s&zoom=16&size=%s&markers=color:red%s|label:A|%s";
                                    String SIZE = "200x200";
                                    // The address fills both the center and the marker. For
                                    // address X the query is
                                    // center=X&zoom=16&size=200x200&markers=color:red|label:A|X,
                                    // since the third argument is empty.
                                    String url = String.format(format, address, SIZE, "", address);
                                    Picasso.with(context).load(url).into(vhRight.imgPhoto);
                                } catch (Exception e) {
                                }
                            }
                            else {
                                isMapLink=false;
                            }
                        }
                        else {
                            isMapLink = false;
                        }

                    } catch (Exception e) {
                        isMapLink =false;
                    }
                    // A failure above, or text that is not a usable map link, shows the HTML
                    // message with web, email, phone and map links made clickable in white.
                    if(!isMapLink)
                    {
                        vhRight.ll_img_mine.setVisibility(View.GONE);
                        vhRight.txtMsg.setVisibility(View.VISIBLE);
                        vhRight.txtMsg.setText(Html.fromHtml(msgChat.getCha_message()));
                        Linkify.addLinks(vhRight.txtMsg, Linkify.ALL);
                        vhRight.txtMsg.setLinkTextColor(Color.WHITE);
                    }
                }
                // Set for every own message, but the listener only acts on map links.
                vhRight.imgPhoto.setOnClickListener(clickLink);
                try{
                    // Messages with is_local set are drawn at half opacity and all others at full,
                    // which a recycled view needs reset. Before Honeycomb View.setAlpha does not
                    // exist, so a zero-duration nineoldandroids animation sets the alpha instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if(msgChat.is_local()){
                            vhRight.main_chat.setAlpha(0.5f);
                        }else{
                            vhRight.main_chat.setAlpha(1);
                        }
                    } else {
                        if(msgChat.is_local()) {
                            ViewPropertyAnimator.animate(vhRight.main_chat).setDuration(0).alpha(0.5f);
                        }else{
                            ViewPropertyAnimator.animate(vhRight.main_chat).setDuration(0).alpha(1);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case TYPE_LEFT:
                MyHolderChatLeft vhLeft = (MyHolderChatLeft) viewHolder;
                // The partner avatar is hidden first and shown again only for single and bottom
                // bubbles, so each run shows it once and recycled rows don't keep it.
                vhLeft.imgAvataFriend.setVisibility(View.INVISIBLE);
                if(tops_left.containsKey(i) && bottom_left.containsKey(i)){
                    vhLeft.txtMsgKH.setBackgroundResource(R.drawable.bg_single_typeleft);
                    vhLeft.imgAvataFriend.setVisibility(View.VISIBLE);
                    vhLeft.padding_top.setVisibility(View.VISIBLE);
                }else if(tops_left.containsKey(i)){
                    vhLeft.txtMsgKH.setBackgroundResource(R.drawable.bg_top_typeleft);
                    vhLeft.padding_top.setVisibility(View.VISIBLE);
                }else if(bottom_left.containsKey(i)){
                    vhLeft.imgAvataFriend.setVisibility(View.VISIBLE);
                    vhLeft.padding_top.setVisibility(View.GONE);
                    vhLeft.txtMsgKH.setBackgroundResource(R.drawable.bg_bottom_typeleft);
                }else{
                    vhLeft.txtMsgKH.setBackgroundResource(R.drawable.bg_center_typeleft);
                    vhLeft.padding_top.setVisibility(View.GONE);
                }
                Log.i("vChat", "Link anh: " + msgChat.getCha_message() + " - " +msgChat.getCha_message() );
                if (msgChat.getType().equalsIgnoreCase("image")) {
                    vhLeft.txtMsgKH.setVisibility(View.GONE);
                    vhLeft.ll_img_KH.setVisibility(View.VISIBLE);
                    vhLeft.imgPhotoKH.setPadding(10, 10, 15, 10);
                    // Unlike the right side, partner images use only cha_message and never the
                    // text field.
                    String photoPath = msgChat.getCha_message();
                    if (!photoPath.startsWith("http") && !photoPath.startsWith("file")) {
                        photoPath = "file:///" + photoPath;
                    }
                    if (!TextUtils.isEmpty(photoPath)) {
                        Picasso.with(context).load(photoPath).into(vhLeft.imgPhotoKH);
                    }
                } else {
                    boolean isMapLink=false;
                    String strGoogleMap="maps.google.com";
                    String strQ="q=";
                    String address="";
                    // Location links get a static map preview instead of text
                    try {
                        Uri gmmIntentUri ;
                        if(msgChat.getText().contains(strGoogleMap) && msgChat.getText().contains(strQ))
                        {
                            gmmIntentUri = Uri.parse(msgChat.getText());
                            address = gmmIntentUri.getQueryParameter("q");
                            if(!address.equals(""))
                            {
                                isMapLink=true;
                                try {
                                    vhLeft.ll_img_KH.setVisibility(View.VISIBLE);
                                    vhLeft.txtMsgKH.setVisibility(View.GONE);
                                    vhLeft.imgPhotoKH.setPadding(10, 10, 15, 10);
                                    String format = "https://maps.googleapis.com/maps/api/staticmap?center=%s&zoom=16&size=%s&markers=color:red%s|label:A|%s";
                                    String SIZE = "200x200";
                                    String url = String.format(format, address, SIZE, "", address);
                                    Picasso.with(context).load(url).into(vhLeft.imgPhotoKH);
                                } catch (Exception e) {
                                }
                            }
                            else {
                                isMapLink=false;
                            }
                        }
                        else {
                            isMapLink = false;
                        }

                    } catch (Exception e) {
                        isMapLink =false;
                    }
                    if(!isMapLink)
                    {
                        vhLeft.ll_img_KH.setVisibility(View.GONE);
                        vhLeft.txtMsgKH.setVisibility(View.VISIBLE);
                        vhLeft.txtMsgKH.setText(Html.fromHtml(msgChat.getCha_message()));
                        // Left-side text keeps the layout's link color; only the right side sets
                        // it to white.
                        Linkify.addLinks(vhLeft.txtMsgKH, Linkify.ALL);
                    }
                }
                vhLeft.imgPhotoKH.setOnClickListener(clickLink);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return msgChats.size();
    }

    /**
     * Views of a partner message row, looked up once for each inflated item_chat_left layout.
     */
    static class MyHolderChatLeft extends RecyclerView.ViewHolder {
        TextView tv_date;
        MyCircleImageView imgAvataFriend;
        TextView txtMsgKH;
        ImageView imgPhotoKH;
        TextView txtTimeFriend;
        View ll_img_KH;
        ImageView icFriendTime;
        View padding_top;
        public MyHolderChatLeft(View itemView) {
            super(itemView);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            imgAvataFriend = (MyCircleImageView)itemView.findViewById(R.id.avatar_khach_hang);
            imgPhotoKH = (ImageView) itemView.findViewById(R.id.img_KH);
            ll_img_KH = itemView.findViewById(R.id.ll_img_KH);
            txtMsgKH = (TextView) itemView.findViewById(R.id.txt_msg_khach_hang);
            txtTimeFriend = (TextView) itemView.findViewById(R.id.txt_friend_time);
            icFriendTime = (ImageView) itemView.findViewById(R.id.ic_friend_tiem);
            padding_top = itemView.findViewById(R.id.padding_top);
        }
    }

    /**
     * Views of an own message row from item_chat_right; main_chat is the part whose opacity marks
     * local messages.
     */
    static class MyHolderChatRight extends RecyclerView.ViewHolder {
        TextView tv_date;
        ImageView imgPhoto;
        View ll_img_mine;
        TextView txtMsg;
        TextView txtMyTime;
        ImageView icMyTime;
        TextView txtStatus;
        View main_chat;
        View padding_top;
        public MyHolderChatRight(View itemView) {
            super(itemView);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            imgPhoto = (ImageView) itemView.findViewById(R.id.img_mine);
            ll_img_mine = itemView.findViewById(R.id.ll_img_mine);
            txtMsg = (TextView) itemView.findViewById(R.id.txt_msg);
            txtMyTime = (TextView) itemView.findViewById(R.id.txt_my_time);
            icMyTime = (ImageView) itemView.findViewById(R.id.ic_my_time);
            txtStatus = (TextView) itemView.findViewById(R.id.status);
            main_chat = itemView.findViewById(R.id.main_chat);
            padding_top = itemView.findViewById(R.id.padding_top);
        }
    }
}
