package com.dorbevex.android.views;

import android.app.Activity;
import android.content.Context;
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
    private boolean delayElapsed = false;
    private final CampaignListener listener;
    private final JsWebView webView;

    public InAppCardView(Context context, boolean z, DisplayOption displayOption, String str, CampaignListener campaignListener) {
        super(context);
        setGravity(displayOption.getPosition());
        this.listener = campaignListener;
        this.webView = new JsWebView(getContext(), this.listener);
        final CardView createWebCard = createWebCard(this.listener.getCampaignInAppType(), str);
        createWebCard.setCardElevation(displayOption.getCloseButtonSize());
        applyLayoutParams(createWebCard, z, displayOption);
        addView(createWebCard);
        if (displayOption.hasCloseButton()) {
            // The close button only appears after the configured delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InAppCardView.this.attachToCard(createWebCard);
                    InAppCardView.this.delayElapsed = true;
                }
            }, (long) displayOption.getCloseButtonAppearTime());
        }
        startAnimation(displayOption.getEntryAnimation(context));
        setPadding(displayOption.getPaddingLeftPx(), displayOption.getPaddingTopPx(), displayOption.getPaddingRightPx(), displayOption.getPaddingBottomPx());
    }

    private CardView createWebCard(Campaign.CampaignType campaignType, String str) {
        CardView card = new CardView(getContext());
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.loadUrl(str);
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        if (campaignType.equals(Campaign.CampaignType.IN_APP_URL)) {
            this.webView.setBackgroundColor(-1);
            card.setCardBackgroundColor(-1);
            card.setBackgroundColor(-1);
            setBackgroundColor(-1);
        } else if (campaignType.equals(Campaign.CampaignType.IN_APP_TEMPLATE)) {
            this.webView.setBackgroundColor(0);
            card.setCardBackgroundColor(0);
            card.setBackgroundColor(0);
            setBackgroundColor(0);
        }
        card.addView(this.webView);
        return card;
    }

    private void attachCloseButton(ImageView imageView, CardView card) {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(120, 120);
        layoutParams2.addRule(11, -1);
        layoutParams2.addRule(10, -1);
        imageView.setLayoutParams(layoutParams2);
        relativeLayout.addView(imageView);
        card.addView(relativeLayout, layoutParams);
    }

    private void attachToCard(CardView card) {
        attachCloseButton(createCloseButton(), card);
    }

    private void applyLayoutParams(CardView card, boolean z, DisplayOption displayOption) {
        LayoutParams layoutParams = new LayoutParams(-1, -1);
        if (!z) {
            layoutParams = new LayoutParams(displayOption.getHorizontalSizePx(), displayOption.getVerticalSizePx());
            if (displayOption.getCornerType() == 0) {
                card.setRadius(displayOption.getCornerRadius());
            }
        }
        card.setLayoutParams(layoutParams);
    }

    private ImageView createCloseButton() {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(17301560);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(11, -1);
        layoutParams.addRule(10, -1);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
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
