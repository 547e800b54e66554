/*
 * Shows a list of Ads as cards in a RecyclerView: each card loads its image with Glide and shows
 * the ad's name. Tapping a card opens the Play Store page for the app id held in that ad's link.
 * The click handler is set once, when the view is created, so it keeps the RecyclerView and asks
 * it for the tapped view's current position on each click.
 */
package com.telbemex.w4b.businessforwhatsapp.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.pojo.Ads;

import java.util.List;

public class AdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Ads> ads;
    private Activity activity;
    private RecyclerView recyclerView;

    /**
     * The list is stored by reference, so the adapter sees any later changes the caller makes to
     * it.
     */
    public AdsAdapter(Activity activity, List<Ads> ads, RecyclerView recyclerView) {

        this.recyclerView = recyclerView;
        this.activity = activity;
        this.ads = ads;
    }

    public class AdsViewHolder extends RecyclerView.ViewHolder {
        public ImageView adImage;
        public LinearLayout cardLayout;
        public TextView nameText;
        public AdsViewHolder(View view) {
            super(view);
            adImage = (ImageView)view.findViewById(R.id.add);
            cardLayout = (LinearLayout)view.findViewById(R.id.ll_card);
            nameText = (TextView)view.findViewById(R.id.name);
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The tapped view's position is read at click time, not captured here. This keeps it
        // correct after the holder is rebound to another item. If the view has no position (-1),
        // ads.get throws and the outer catch drops the tap.
        final View view = LayoutInflater.from(activity).inflate(R.layout.mp_item, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Open the advertised app in the Play Store, falling back to the web page
                    try {
                        // The market: URI is handled by an installed store app. If no activity
                        // accepts it, the ActivityNotFoundException leads to the same id on the
                        // http page, which a browser can open.
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("market://details?id="+ads.get(recyclerView.getChildAdapterPosition(view)).getLink())));
                    }catch (ActivityNotFoundException anfe){
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+ads.get(recyclerView.getChildAdapterPosition(view)).getLink())));
                    }
                }catch (Exception e){}
            }
        });
        return new AdsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdsViewHolder adsHolder = (AdsViewHolder) holder;
        try{
            // Each card is sized from the whole display, not from the parent. For example, a
            // 1080x1920 display gives a card 540 wide and 640 tall.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            adsHolder.cardLayout.getLayoutParams().width = width/2;
            adsHolder.cardLayout.getLayoutParams().height = height/3;
        } catch (Exception e){}

        try{
            // Glide loads the image asynchronously into the view. A failure to read the item only
            // skips the image and name for this card.
            Glide.with(activity).load(ads.get(position).getImage()).into(adsHolder.adImage);
            adsHolder.nameText.setText(ads.get(position).getName());
        }catch (Exception e){}

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is shown instead of a crash.
        return ads == null ? 0 : ads.size();
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }
}
