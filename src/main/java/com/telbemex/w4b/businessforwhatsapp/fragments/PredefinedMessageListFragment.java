/*
 * Dialog that lists saved messages and returns the tapped one to the hosting activity. On first
 * use, when Utils.getCustomMessagesData returns null, the built-in Constants.mPredefinedMessages
 * are stored with type 0 each. Messages the user adds through the slide-up custom panel are
 * appended with type 1. The message list and the type list are saved separately and kept in step
 * by index. A tap goes through onPredefinedMessageClick to
 * MessageSelectionListener.onMessageChosen, and the dialog then closes.
 */
package com.telbemex.w4b.businessforwhatsapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.adapters.PredefinedMessageAdapter;
import com.telbemex.w4b.businessforwhatsapp.pojo.Constants;
import com.telbemex.w4b.businessforwhatsapp.pojo.CustomMessagePojo;
import com.telbemex.w4b.businessforwhatsapp.pojo.Utils;

import java.util.ArrayList;
import java.util.List;

public class PredefinedMessageListFragment extends DialogFragment implements PredefinedMessageAdapter.PredefinedMessageClickListener {

    EditText customMessageInput;
    RecyclerView messagesList;
    RelativeLayout customMessageLayout;
    private View rootView;
    private Activity activity;
    private TextView createCustomButton, cancelDialogButton, okayButton, cancelClickedButton;
    /**
     * Holds the stored message list; onCreateView and saveCustomMessage reload it from Utils.
     */
    private CustomMessagePojo messagesData;
    private PredefinedMessageAdapter messageAdapter;

    /**
     * Plays the slide-down animation and hides the panel; used after both save and cancel.
     */
    private void hideCustomMessageLayout() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
        customMessageLayout.startAnimation(animation);
        customMessageLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard before dismissing; onDismiss also hides it if the input method is active.
     */
    public void closeDialog() {
        Utils.hideSoftKeyboard(activity);
        dismiss();
    }

    /**
     * The hosting activity must implement MessageSelectionListener, since the cast fails
     * otherwise; the dialog closes right after handing over the text.
     */
    @Override
    public void onPredefinedMessageClick(String message) {
        ((MessageSelectionListener) getActivity()).onMessageChosen(message);
        dismiss();
    }

    /**
     * Trimmed empty text only shows a snackbar. Otherwise the stored messages and types are
     * reloaded and the message is appended with type 1, so both lists keep the same length. Both
     * are saved, and a new adapter replaces the old one before the panel hides. It expects stored
     * messages to exist, which onCreateView seeds when none are stored.
     */
    public void saveCustomMessage() {
        Utils.hideKeyBoardFragment(customMessageInput);
        String message = customMessageInput.getText().toString().trim();
        if (message.isEmpty()) {
            final Snackbar snackbar = Snackbar.make(rootView, "Enter your Message", Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else {
            messagesData = Utils.getCustomMessagesData(activity);
            messagesData.getmMessage().add(message);
            List<Integer> types = Utils.getMsgTypeData(activity);
            types.add(Integer.valueOf(1));
            Utils.saveMessageType(activity, types);
            Utils.saveUserDefinedMessages(activity, messagesData);
            messageAdapter = new PredefinedMessageAdapter(this, activity, messagesData, types);
            messagesList.setAdapter(messageAdapter);
            hideCustomMessageLayout();
        }
    }

    /**
     * Hides the keyboard and the panel without touching stored data; the typed text stays in the
     * field.
     */
    public void cancelCustomMessage() {
        Utils.hideKeyBoardFragment(customMessageInput);
        hideCustomMessageLayout();
    }

    /**
     * The focus and keyboard request is posted so it runs after the panel has been made visible;
     * SHOW_IMPLICIT asks for the keyboard without forcing it.
     */
    public void showCustomMessageLayout() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
        customMessageLayout.startAnimation(animation);
        customMessageLayout.setVisibility(View.VISIBLE);
        customMessageInput.post(new Runnable() {
            @Override
            public void run() {
                customMessageInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) customMessageInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(customMessageInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Binds the four buttons, then builds the adapter from stored messages and types, or on
        // first use seeds both before showing them.
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_predefiend_messages, container);

        createCustomButton = rootView.findViewById(R.id.createCustom);
        createCustomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomMessageLayout();
            }
        });

        cancelDialogButton = rootView.findViewById(R.id.cancelDialog);
        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        okayButton = rootView.findViewById(R.id.okayClicked);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCustomMessage();
            }
        });

        cancelClickedButton = rootView.findViewById(R.id.cancelClicked);
        cancelClickedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCustomMessage();
            }
        });

        customMessageLayout = rootView.findViewById(R.id.custom_message_layout);
        customMessageInput = rootView.findViewById(R.id.custom_message);
        messagesList = (RecyclerView) rootView.findViewById(R.id.messages_all_list);
        messagesList.setLayoutManager(new LinearLayoutManager(activity));
        messagesData = Utils.getCustomMessagesData(activity);
        if (messagesData != null) {
            messageAdapter = new PredefinedMessageAdapter(this, activity, messagesData, Utils.getMsgTypeData(activity));
        } else {
            List<String> predefinedMessages = new ArrayList<String>();
            List<Integer> types = new ArrayList<>();
            for (String message : Constants.mPredefinedMessages) {
                predefinedMessages.add(message);
                // Every built-in message gets type 0, one per message, so the type list matches
                // the message list index for index.
                types.add(Integer.valueOf(0));
            }
            messagesData = new CustomMessagePojo(predefinedMessages);
            Utils.saveUserDefinedMessages(activity, messagesData);
            Utils.saveMessageType(activity, types);
            messageAdapter = new PredefinedMessageAdapter(this, activity, messagesData, types);
        }
        messagesList.setAdapter(messageAdapter);
        getDialog().setTitle(getString(R.string.select_message));
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Relies on customMessageInput, which onCreateView sets. The keyboard is hidden only
        // while the input method is active.
        final InputMethodManager imm = (InputMethodManager) customMessageInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(customMessageInput.getWindowToken(), 0);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no dialog, as when the fragment is not shown as a dialog, the window size is left
        // alone.
        Dialog dialog = getDialog();
        // Assign window properties to fill the parent
        if (dialog != null)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }


    /**
     * Implemented by the activity that shows this dialog; it receives the text of the tapped
     * message.
     */
    public interface MessageSelectionListener {
        public void onMessageChosen(String message);
    }
}
