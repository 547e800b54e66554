/*
 * Shows sent-message history entries as rows: the number as the title, then the message text, then
 * the date. A tapped row's HistoryInfo goes to the HistoryClickListener given at construction.
 * Each bind sets the click listener again, so a recycled row reports the entry it now displays.
 */
package com.telbemex.w4b.businessforwhatsapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.pojo.HistoryInfo;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * Receives the HistoryInfo of the tapped row.
     */
    public interface HistoryClickListener {
        public void onHistoryClick(HistoryInfo item);
    }

    private List<HistoryInfo> histories;
    private Context context;
    private HistoryClickListener listener = null;

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleText,subtitleText,thirdSubtitleText;


        public HistoryViewHolder(View itemView) {
            super(itemView);
            titleText =  (TextView) itemView.findViewById(R.id.tv_title);
            subtitleText =  (TextView) itemView.findViewById(R.id.tv_subtitle01);
            thirdSubtitleText =  (TextView) itemView.findViewById(R.id.tv_third_subtitle01);

        }

        /**
         * Sets the row's click listener again on every bind, so the captured item always matches
         * the entry currently shown.
         */
        public void bind(final HistoryInfo item, final HistoryClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onHistoryClick(item);
                }
            });

        }
    }

    /**
     * The list is stored by reference and must be non-null, since item count and binding read it
     * directly.
     */
    public HistoryAdapter(HistoryClickListener listener, Context context, List<HistoryInfo> histories) {
        this.context = context;
        this.histories = histories;
        this.listener = listener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
       // With a null root, the layout_* attributes on the row layout's root are not applied.
       View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_each_item,null);
        HistoryViewHolder historyViewHolder = new HistoryViewHolder(view);
        return historyViewHolder;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder historyViewHolder, int i) {
        // The title field holds the recipient number, not a heading. The two subtitles hold the
        // message text and its date.
        historyViewHolder.titleText.setText(histories.get(i).getMsgSentNumber());
        historyViewHolder.subtitleText.setText(histories.get(i).getMsgSentText());
        historyViewHolder.thirdSubtitleText.setText(histories.get(i).getMsgSentDate());

        historyViewHolder.bind(histories.get(i),listener);
    }

    @Override
    public int getItemCount() {
        // Throws if the history list given to the constructor is null.
        return histories.size();
    }
}
