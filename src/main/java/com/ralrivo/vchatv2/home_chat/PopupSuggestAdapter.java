/*
 * Renders either suggestion items (a hashtag plus text) or label items (a name) in a RecyclerView,
 * depending on the popup type fixed at construction, using PopupSuggestFragment's TYPE_SUGGEST and
 * TYPE_LABEL values. Both lists are held, but only the one matching the type drives the item
 * count, the holder layout and the binding. Each holder forwards a tap with its current adapter
 * position to the listener set for its kind. Setting data replaces the list's contents and
 * refreshes the whole list.
 */
package com.ralrivo.vchatv2.home_chat;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.LabelItem;
import com.ralrivo.vchatv2.beans.SuggestItem;

import java.util.ArrayList;

public class PopupSuggestAdapter extends RecyclerView.Adapter {
    /**
     * Set once in the constructor, so showing the other kind of list needs a new adapter.
     */
    private int type_popup = 0;

    private ArrayList<SuggestItem> mDataSuggest = new ArrayList<>();
    private ArrayList<LabelItem> mDataLabel = new ArrayList<>();

    public PopupSuggestAdapter(int type_popup) {
        super();
        this.type_popup = type_popup;
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list
     * appear only after another call.
     */
    public void setDataSuggest(ArrayList<SuggestItem> data) {
        mDataSuggest.clear();
        mDataSuggest.addAll(data);
        notifyDataSetChanged();
    }

    public void setDataLabel(ArrayList<LabelItem> data) {
        mDataLabel.clear();
        mDataLabel.addAll(data);
        notifyDataSetChanged();
    }

    public SuggestItem getSuggestItem(int position) {
        return mDataSuggest.get(position);
    }

    public LabelItem getLabelItem(int position) {
        return mDataLabel.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // The viewType argument is unused; every row's layout follows type_popup.
        switch (type_popup) {
            case PopupSuggestFragment.TYPE_SUGGEST:
                view = inflater.inflate(R.layout.item_layout_suggest, parent, false);
                holder = new MySuggestHolder(view);
                break;
            case PopupSuggestFragment.TYPE_LABEL:
                view = inflater.inflate(R.layout.item_layout_label, parent, false);
                holder = new MyLabelHolder(view);
                break;
            default:
                holder = new MySuggestHolder(null);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (type_popup) {
            case PopupSuggestFragment.TYPE_SUGGEST:
                SuggestItem item = getSuggestItem(position);
                MySuggestHolder holderSG = (MySuggestHolder) holder;
                // The tag gets a "#" prefix, so tags "greeting" is shown as "#greeting".
                holderSG.tag.setText("#" + item.getTags());
                // Line breaks become spaces and the ends are trimmed so the text fits one line;
                // for example "Hi\r\nthere" becomes "Hi  there" with two spaces.
                holderSG.title.setText(item.getTags_text().replaceAll("\n", " ").replaceAll("\r", " ").trim());
                break;
            case PopupSuggestFragment.TYPE_LABEL:
                LabelItem lb = getLabelItem(position);
                Log.e("Khoa", "lb " + lb.getName());
                MyLabelHolder holderLB = (MyLabelHolder) holder;
                holderLB.title.setText(lb.getName().replaceAll("\n", " ").replaceAll("\r", " ").trim());
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Any type other than TYPE_SUGGEST counts the label list.
        switch (type_popup) {
            case PopupSuggestFragment.TYPE_SUGGEST:
                count = mDataSuggest.size();
                break;
            case PopupSuggestFragment.TYPE_LABEL:
            default:
                count = mDataLabel.size();
                break;
        }
        return count;
    }

    private class MySuggestHolder extends RecyclerView.ViewHolder {
        TextView tag, title;

        public MySuggestHolder(View itemView) {
            super(itemView);
            tag = itemView.findViewById(R.id.tag);
            title = itemView.findViewById(R.id.title);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickSuggestItem != null) {
                        // The position is read at tap time, so it reflects moves since binding;
                        // the listener field is also read then, so a listener set after the rows
                        // were made still gets the tap.
                        onClickSuggestItem.onClickSuggestItem(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    private class MyLabelHolder extends RecyclerView.ViewHolder {
        TextView title;

        public MyLabelHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickLabelItem != null) {
                        onClickLabelItem.onClickLabelItem(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Both listeners are optional; a tap with none set is ignored.
     */
    private OnClickSuggestItem onClickSuggestItem;
    private OnClickLabelItem onClickLabelItem;

    public void setOnClickSuggestItem(OnClickSuggestItem onClickSuggestItem) {
        this.onClickSuggestItem = onClickSuggestItem;
    }

    public void setOnClickLabelItem(OnClickLabelItem onClickLabelItem) {
        this.onClickLabelItem = onClickLabelItem;
    }

    public interface OnClickSuggestItem {
        void onClickSuggestItem(View v, int position);
    }

    public interface OnClickLabelItem {
        void onClickLabelItem(View v, int position);
    }

}
