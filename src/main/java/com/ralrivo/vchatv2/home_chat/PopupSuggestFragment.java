/*
 * Hosts a vertical RecyclerView that shows either a suggestion list or a label list through
 * PopupSuggestAdapter. Each setData call switches the type, builds a fresh adapter for it, fills
 * it and forwards its taps to OnClickItemFragment as a bare position. Both setData methods use
 * mRecyclerView, which is assigned only in onCreateView, so they must be called after the view
 * exists.
 */
package com.ralrivo.vchatv2.home_chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.LabelItem;
import com.ralrivo.vchatv2.beans.SuggestItem;

import java.util.ArrayList;

public class PopupSuggestFragment extends Fragment {
    private RecyclerView mRecyclerView;
    /**
     * These values are also the cases the adapter switches on to pick layout, holder and list.
     */
    public static final int TYPE_SUGGEST = 0;
    public static final int TYPE_LABEL = 1;
    private int type_popup = TYPE_SUGGEST;

    private PopupSuggestAdapter adapter;
    private OnClickItemFragment onClickItemFragment;

    public void setDataSuggest(ArrayList<SuggestItem> data) {
        this.type_popup = TYPE_SUGGEST;
        // A new adapter is needed because an adapter's type cannot change after construction.
        adapter = new PopupSuggestAdapter(type_popup);
        mRecyclerView.setAdapter(adapter);
        adapter.setDataSuggest(data);
        adapter.setOnClickSuggestItem(new PopupSuggestAdapter.OnClickSuggestItem() {
            @Override
            public void onClickSuggestItem(View v, int position) {
                // The tapped view is dropped; the host gets only the position, which indexes the
                // list just passed in.
                if (onClickItemFragment != null)
                    onClickItemFragment.onClickSuggestItem(position);
            }
        });
    }

    public void setDataLabel(ArrayList<LabelItem> data) {
        this.type_popup = TYPE_LABEL;
        adapter = new PopupSuggestAdapter(type_popup);
        mRecyclerView.setAdapter(adapter);
        adapter.setDataLabel(data);
        adapter.setOnClickLabelItem(new PopupSuggestAdapter.OnClickLabelItem() {
            @Override
            public void onClickLabelItem(View v, int position) {
                if (onClickItemFragment != null)
                    onClickItemFragment.onClickLabelItem(position);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup_suggest, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mRecyclerView = view.findViewById(R.id.mRecyclerView);
        // A LinearLayoutManager with defaults lays the rows out vertically.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    public interface OnClickItemFragment {
        void onClickSuggestItem(int position);

        void onClickLabelItem(int position);
    }

    /**
     * Read at tap time, so it can be set before or after the data is loaded.
     */
    public void setOnClickItemFragment(OnClickItemFragment onClickItemFragment) {
        this.onClickItemFragment = onClickItemFragment;
    }
}
