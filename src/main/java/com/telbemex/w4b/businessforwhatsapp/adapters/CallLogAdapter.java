/*
 * Binds CallLog entries to rows that show number, duration and type, and passes a tapped row's
 * entry to the CallLogClickListener given at construction. Each bind sets the row's click listener
 * again, so a recycled row reports the entry it currently shows.
 */
package com.telbemex.w4b.businessforwhatsapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.pojo.CallLog;

import java.util.List;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {

    /**
     * Receives the CallLog of the row the user tapped.
     */
    public interface CallLogClickListener {
        public void onCallLogClick(CallLog item);
    }

    private List<CallLog> callLogs;
    private CallLogClickListener listener = null;

    public class CallLogViewHolder extends RecyclerView.ViewHolder {
        protected TextView numberText,durationText,typeText;
        protected ImageView imageView;


        public CallLogViewHolder(View itemView) {
            super(itemView);
            numberText =  (TextView) itemView.findViewById(R.id.tv_number);
            durationText =  (TextView) itemView.findViewById(R.id.tv_duration);
            typeText =  (TextView) itemView.findViewById(R.id.tv_log_type);
            imageView = (ImageView) itemView.findViewById(R.id.message_image);
        }

        /**
         * Replaces any earlier click listener on this row. The captured item is the one from the
         * latest bind, so taps on a reused row never report its previous entry.
         */
        public void bind(final CallLog item, final CallLogClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCallLogClick(item);
                }
            });

        }
    }

    /**
     * The list is kept by reference and must not be null: getItemCount and onBindViewHolder call
     * it with no null check.
     */
    public CallLogAdapter(CallLogClickListener listener, Context context, List<CallLog> callLogs) {
        this.callLogs = callLogs;
        this.listener = listener;
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
       // With a null root, the layout_* attributes on the item layout's root element are not
       // applied to the row.
       View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.call_log_each_item,null);
        CallLogViewHolder callLogViewHolder = new CallLogViewHolder(view);
        return callLogViewHolder;
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder callLogViewHolder, int i) {
        callLogViewHolder.numberText.setText(callLogs.get(i).getCallLogNumber());
        callLogViewHolder.durationText.setText(callLogs.get(i).getCallLogDuration());
        callLogViewHolder.typeText.setText(callLogs.get(i).getCallLogType());
        callLogViewHolder.bind(callLogs.get(i),listener);

        // The image view is tagged with the row's adapter position at this bind, so the tag
        // changes whenever the row is reused.
        callLogViewHolder.imageView.setTag(i);
    }

    @Override
    public int getItemCount() {
        // Throws if the list passed to the constructor was null.
        return callLogs.size();
    }
}
