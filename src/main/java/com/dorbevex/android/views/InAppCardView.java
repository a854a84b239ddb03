/*
 * Builds the layout for a card-style in-app campaign: a CardView holding a JsWebView that loads
 * the campaign URL, placed and padded from a DisplayOption, with an entry animation started at
 * construction. The card fills the layout when full screen; otherwise it takes the configured size
 * and corner radius. If a close button is configured, it is added to the card after a delay and a
 * flag records that the delay has passed; tapping it asks the CampaignListener to dismiss. The
 * caller supplies the listener, whose campaign type also decides the background colours.
 */
package com.dorbevex.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.dorbevex.android.JsWebView;
import com.dorbevex.android.ResourceIds;
import com.dorbevex.android.bridge.CampaignListener;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.display.option.DisplayOption;

public class InAppCardView extends LinearLayout {
    /**
     * Set only by the delayed close-button task, so it stays false when the option has no close
     * button.
     */
    private boolean delayElapsed = false;
    private final CampaignListener listener;
    private final JsWebView webView;

    public InAppCardView(Context context, boolean fullScreen, DisplayOption displayOption, String url, CampaignListener campaignListener) {
        super(context);
        setGravity(displayOption.getPosition());
        this.listener = campaignListener;
        this.webView = new JsWebView(getContext(), this.listener);
        // The web view must exist before createWebCard, which loads the URL into it and adds it to
        // the card; the listener is read here for its campaign type.
        final CardView card = createWebCard(this.listener.getCampaignInAppType(), url);
        card.setCardElevation(displayOption.getCloseButtonSize());
        applyLayoutParams(card, fullScreen, displayOption);
        addView(card);
        if (displayOption.hasCloseButton()) {
            // The close button only appears after the configured delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InAppCardView.this.attachToCard(card);
                    InAppCardView.this.delayElapsed = true;
                }
            }, (long) displayOption.getCloseButtonAppearTime());
        }
        // The entry animation and padding apply to this whole layout, not only to the card.
        startAnimation(displayOption.getEntryAnimation(context));
        setPadding(displayOption.getPaddingLeftPx(), displayOption.getPaddingTopPx(), displayOption.getPaddingRightPx(), displayOption.getPaddingBottomPx());
    }

    private CardView createWebCard(Campaign.CampaignType campaignType, String url) {
        CardView card = new CardView(getContext());
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.loadUrl(url);
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // URL campaigns get white behind every layer and template campaigns transparent ones, so
        // the page's own background shows through; other types keep the defaults.
        if (campaignType.equals(Campaign.CampaignType.IN_APP_URL)) {
            this.webView.setBackgroundColor(Color.WHITE);
            card.setCardBackgroundColor(Color.WHITE);
            card.setBackgroundColor(Color.WHITE);
            setBackgroundColor(Color.WHITE);
        } else if (campaignType.equals(Campaign.CampaignType.IN_APP_TEMPLATE)) {
            this.webView.setBackgroundColor(Color.TRANSPARENT);
            card.setCardBackgroundColor(Color.TRANSPARENT);
            card.setBackgroundColor(Color.TRANSPARENT);
            setBackgroundColor(Color.TRANSPARENT);
        }
        card.addView(this.webView);
        return card;
    }

    private void attachCloseButton(ImageView imageView, CardView card) {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button is fixed at 120 by 120 pixels in the card's top-right corner; these params
        // replace the wrap-content ones set in createCloseButton.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(120, 120);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        imageView.setLayoutParams(buttonParams);
        relativeLayout.addView(imageView);
        // The wrapping RelativeLayout spans the card's width, so the right-alignment rule puts the
        // button at the card's right edge.
        card.addView(relativeLayout, containerParams);
    }

    private void attachToCard(CardView card) {
        attachCloseButton(createCloseButton(), card);
    }

    private void applyLayoutParams(CardView card, boolean fullScreen, DisplayOption displayOption) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (!fullScreen) {
            // Unlike InAppBannerView, the sizes are used as given, with no fallback for values
            // below 1.
            layoutParams = new LayoutParams(displayOption.getHorizontalSizePx(), displayOption.getVerticalSizePx());
            if (displayOption.getCornerType() == 0) {
                card.setRadius(displayOption.getCornerRadius());
            }
        }
        card.setLayoutParams(layoutParams);
    }

    private ImageView createCloseButton() {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss runs only when the view was built with an Activity context; otherwise a
                // tap does nothing.
                if (InAppCardView.this.getContext() instanceof Activity) {
                    InAppCardView.this.listener.dismiss();
                }
            }
        });
        imageView.setId(ResourceIds.Id.button);
        return imageView;
    }

    public boolean isDelayElapsed() {
        return this.delayElapsed;
    }

    public WebView getWebView() {
        return this.webView;
    }
}
