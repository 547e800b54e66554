/*
 * Hosts the click-to-send pages in one fragment container. Page numbers 1, 3 and 4 map to the
 * home, history and call-log fragments, and any other number falls back to home. Each navigation
 * view calls openPage, which replaces the container's fragment and puts the swap on the back stack
 * unless the container was empty. openPage does not change which navigation view is selected;
 * updateNavigationIcons must be called with the shown page number for that. A message chosen from
 * the predefined list goes to PooledMessage.sendMessage.
 */
package com.telbemex.w4b.businessforwhatsapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telbemex.w4b.businessforwhatsapp.fragments.CallLogDialogFragment;
import com.telbemex.w4b.businessforwhatsapp.fragments.HistoryFragment;
import com.telbemex.w4b.businessforwhatsapp.fragments.HomePageFragment;
import com.telbemex.w4b.businessforwhatsapp.fragments.PredefinedMessageListFragment;
import com.telbemex.w4b.businessforwhatsapp.logging.PooledMessage;

/**
 * Click-to-send screen: pages 1 (home), 3 (history) and 4 (call logs) in one container, with a
 * navigation bar that marks the page shown.
 */
public class MainActivity extends AppCompatActivity implements PredefinedMessageListFragment.MessageSelectionListener {

    /**
     * Kept so updateNavigationIcons can toggle their selected state; they are set in onCreate
     * before any page opens.
     */
    private View homeNavigation, historyNavigation, callLogsNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        homeNavigation = findViewById(R.id.nav_home);
        historyNavigation = findViewById(R.id.nav_history);
        callLogsNavigation = findViewById(R.id.nav_call_logs);
        setNavigation(homeNavigation, 1);
        setNavigation(historyNavigation, 3);
        setNavigation(callLogsNavigation, 4);
        // Only on a fresh start: after recreation the fragment manager restores the shown page and
        // its back stack, so opening page 1 here would stack a second home page.
        if (savedInstanceState == null) {
            openPage(1, null);
        }
    }

    /**
     * Each click builds a new fragment even if that page is already shown, and the replace adds
     * another back-stack entry.
     */
    private void setNavigation(View navigation, final int page) {
        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(page, null);
            }
        });
    }

    /**
     * The first page is not put on the back stack, so back from it leaves the screen.
     */
    public void openPage(int page, Bundle extras) {
        Fragment fragment;
        switch (page) {
            case 3:
                fragment = new HistoryFragment();
                break;
            case 4:
                fragment = new CallLogDialogFragment();
                break;
            default:
                fragment = new HomePageFragment();
                break;
        }
        // extras may be null, and then the fragment has no arguments.
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment);
        // Example: home, then history, then call logs leaves two back-stack entries, so two back
        // presses return to home.
        if (fragmentManager.findFragmentById(R.id.fragment_container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void updateNavigationIcons(int page) {
        homeNavigation.setSelected(page == 1);
        historyNavigation.setSelected(page == 3);
        callLogsNavigation.setSelected(page == 4);
    }

    /**
     * The tag carries the request code, so request code 2 gives "messages2".
     */
    public void showMessageList(int requestCode) {
        new PredefinedMessageListFragment().show(getSupportFragmentManager(), "messages" + requestCode);
    }

    @Override
    public void onMessageChosen(String message) {
        // Every chosen message is sent with the same fixed arguments, whatever request code opened
        // the list.
        PooledMessage.sendMessage(9001, PooledMessage.NO_ID, PooledMessage.NO_ID, message, null);
    }
}
