/*
 * Shows a list of call-log entries and, on a tap, passes that entry's number back to the main
 * page. onCreateView loads a banner ad, marks navigation item 4 and fills the RecyclerView from
 * Utils.getCallLogsData. HomePageFragment.processCallLogs stores its filtered entries with
 * Utils.saveCallLogsData just before it opens page 4. A tap arrives through onCallLogClick, which
 * pops the back stack and then calls openChat.
 */
package com.telbemex.w4b.businessforwhatsapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telbemex.w4b.businessforwhatsapp.MainActivity;
import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.adapters.CallLogAdapter;
import com.telbemex.w4b.businessforwhatsapp.pojo.CallLog;
import com.telbemex.w4b.businessforwhatsapp.pojo.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class CallLogDialogFragment extends Fragment implements CallLogAdapter.CallLogClickListener {

    private View rootView;
    private Activity activity;
    private List<CallLog> callLogs;
    private CallLogAdapter adapter;
    RecyclerView logsList;

    @Override
    public void onCallLogClick(CallLog callLog) {
        getActivity().getSupportFragmentManager().popBackStack();
        openChat(callLog);
    }

    /**
     * Puts the number under "mobile_no", the key HomePageFragment.onCreate reads from its
     * arguments, and asks MainActivity to open page 1 with it.
     */
    private void openChat(CallLog callLog) {
        Bundle extras = new Bundle();
        extras.putString("mobile_no", callLog.getCallLogNumber());
        ((MainActivity) activity).openPage(1, extras);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();

        rootView = inflater.inflate(R.layout.call_log_fragment, container, false);

        logsList = (RecyclerView) rootView.findViewById(R.id.logs_all_list);
        final AdView adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        // The banner becomes visible only once an ad has loaded; if loading fails it keeps the
        // visibility set in the layout.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        ((MainActivity) activity).updateNavigationIcons(4);

        logsList.setLayoutManager(new LinearLayoutManager(activity));
        callLogs = Utils.getCallLogsData(activity);
        // With null or empty data no adapter is set, so the list stays blank.
        if (callLogs != null && callLogs.size() > 0) {
            adapter = new CallLogAdapter(this, activity, callLogs);
            logsList.setAdapter(adapter);
        }

        return rootView;
    }
}
