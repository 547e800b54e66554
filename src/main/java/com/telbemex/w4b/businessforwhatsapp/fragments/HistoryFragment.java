/*
 * Lists sent WhatsApp messages and lets a tap send the same text again. onCreateView loads a
 * banner ad, marks navigation item 3 and fills the RecyclerView from Utils.getHistoryData, the
 * store that HomePageFragment.sendWhatsAppMessage appends to. A tap reaches onHistoryClick, which
 * turns the stored number back into digits and opens a WhatsApp send link with the stored message.
 */
package com.telbemex.w4b.businessforwhatsapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telbemex.w4b.businessforwhatsapp.MainActivity;
import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.adapters.HistoryAdapter;
import com.telbemex.w4b.businessforwhatsapp.pojo.HistoryInfo;
import com.telbemex.w4b.businessforwhatsapp.pojo.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class HistoryFragment extends Fragment implements HistoryAdapter.HistoryClickListener {

    RecyclerView historyList;
    private Activity activity;
    private View rootView;
    private List<HistoryInfo> historyItems;
    private HistoryAdapter adapter;

    @Override
    public void onHistoryClick(HistoryInfo historyInfo) {
        // Stored numbers have the form dial code + " - " + number, as written by
        // HomePageFragment.sendWhatsAppMessage. The dash and every space are removed here, as
        // the send link has them.
        String mobile = historyInfo.getMsgSentNumber().replace("-", "").replaceAll("\\s+", "");
        // Example: the stored "1 - 555 0100" loses its dash and then its spaces, giving
        // "15550100", the same digits sendWhatsAppMessage put in its own link.
        String message = historyInfo.getMsgSentText();
        Intent sendMessage = new Intent(Intent.ACTION_VIEW);
        // Uri.encode percent-encodes the message, so spaces, "&" and other reserved characters
        // stay inside the text parameter.
        sendMessage.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + mobile
                + "&text=" + Uri.encode(message)));
        startActivity(sendMessage);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        activity = getActivity();
        rootView = inflater.inflate(R.layout.history_list, container, false);
        ((MainActivity) activity).updateNavigationIcons(3);

        historyList = rootView.findViewById(R.id.history_all_list);
        final AdView adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        // The banner is shown only once an ad has loaded; if loading fails it keeps its layout
        // visibility.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        historyList.setLayoutManager(new LinearLayoutManager(activity));
        historyItems = Utils.getHistoryData(activity);
        // No adapter is set for null or empty history, so the list is left blank.
        if (historyItems != null && historyItems.size() > 0) {
            adapter = new HistoryAdapter(this, activity, historyItems);
            historyList.setAdapter(adapter);
        }

        return rootView;
    }
}
