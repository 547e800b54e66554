/*
 * Lists predefined messages from the CustomMessagePojo's message list, alongside a flags list with
 * the same indexes. A flag above zero marks a message the user added. Tapping a row sends its text
 * to the PredefinedMessageClickListener. Tapping the type view, which is visible only on flagged
 * rows, deletes that message, saves both lists through Utils and refreshes the list. The two lists
 * must stay the same length and keep matching indexes, or binding fails or pairs a message with
 * the wrong flag.
 */
package com.telbemex.w4b.businessforwhatsapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.pojo.CustomMessagePojo;
import com.telbemex.w4b.businessforwhatsapp.pojo.Utils;

import java.util.List;

public class PredefinedMessageAdapter extends RecyclerView.Adapter<PredefinedMessageAdapter.PredefinedMessageViewHolder> {

    public interface PredefinedMessageClickListener {
        public void onPredefinedMessageClick(String msg);
    }

    /**
     * Holds the message list that is shown and edited in place; deleting a row changes this
     * object, not a copy.
     */
    private CustomMessagePojo messagePojo;
    /**
     * Holds one flag per message at the same index; flags above zero allow deletion.
     */
    private List<Integer> flags;
    private Context context;
    private PredefinedMessageClickListener listener = null;

    public class PredefinedMessageViewHolder extends RecyclerView.ViewHolder {
        protected TextView messageText;
        protected TextView typeView;

        public PredefinedMessageViewHolder(View itemView) {
            super(itemView);
            messageText =  (TextView) itemView.findViewById(R.id.predefined_message_text);
            typeView =  (TextView) itemView.findViewById(R.id.msgType);
        }

        public void bind(final String msg, final PredefinedMessageClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPredefinedMessageClick(msg);
                }
            });

        }
    }

    public PredefinedMessageAdapter(PredefinedMessageClickListener listener, Context context, CustomMessagePojo messagePojo, List<Integer> flags) {
        this.context = context;
        this.messagePojo = messagePojo;
        this.flags = flags;
        this.listener = listener;
    }

    @Override
    public PredefinedMessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
       View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.predefined_message_each_item,null);
        PredefinedMessageViewHolder predefinedMessageViewHolder = new PredefinedMessageViewHolder(view);
        return predefinedMessageViewHolder;
    }

    @Override
    public void onBindViewHolder(PredefinedMessageViewHolder predefinedMessageViewHolder, final int i) {
        predefinedMessageViewHolder.messageText.setText(messagePojo.getmMessage().get(i));
        // The view is hidden by default on every bind, because a reused row may still be visible
        // from a flagged item.
        predefinedMessageViewHolder.typeView.setVisibility(View.GONE);
        // The position is stored as a tag and read when tapped, so the handler acts on the index
        // of the latest bind.
        predefinedMessageViewHolder.typeView.setTag(i);
        // Only user-defined messages can be deleted
        if(flags.get(i)>0){
            predefinedMessageViewHolder.typeView.setVisibility(View.VISIBLE);
        }
        predefinedMessageViewHolder.typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casting to Integer and storing it in an int makes remove(index) remove by
                // position, not by value. For flags [0,1,1], tapping row 2 leaves [0,1].
                int index = (Integer) v.getTag();
                messagePojo.getmMessage().remove(index);
                flags.remove(index);
                // Both lists are saved after both removals, so the stored flags and messages stay
                // aligned.
                Utils.saveMessageType(context,flags);
                Utils.saveUserDefinedMessages(context,messagePojo);
                // A full refresh is needed because every row after the removed one moves up one
                // place and needs its tag reset.
                notifyDataSetChanged();
            }
        });

        predefinedMessageViewHolder.bind(messagePojo.getmMessage().get(i),listener);
    }

    @Override
    public int getItemCount() {
        return messagePojo.getmMessage().size();
    }
}
