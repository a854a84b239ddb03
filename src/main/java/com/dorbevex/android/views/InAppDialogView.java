package com.dorbevex.android.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevex.android.ResourceIds;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.campaign.ClassicCampaign;
import com.dorbevex.android.internal.campaign.button.CampaignButton;

import java.util.ArrayList;
import java.util.List;

public class InAppDialogView extends LinearLayout {
    public InAppDialogView(final DialogActivity dialogActivity, ClassicCampaign classicCampaign) {
        super(dialogActivity);
        LayoutInflater.from(dialogActivity).inflate(ResourceIds.Layout.in_app_dialog, this, true);
        TextView textView = (TextView) findViewById(ResourceIds.Id.content_view);
        LinearLayout linearLayout = (LinearLayout) findViewById(ResourceIds.Id.layout_button_containter);
        textView.setText(classicCampaign.getContents());
        List buttons = classicCampaign.getButtons();
        int size = buttons.size();
        linearLayout.setOrientation(size > 1 ? 1 : 0);
        Button button = (Button) findViewById(ResourceIds.Id.button1);
        button.setVisibility(0);
        button.setText(classicCampaign.getDismissLabel());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogActivity.finish();
            }
        });
        List<Button> arrayList = new ArrayList<>();
        arrayList.add((Button) findViewById(ResourceIds.Id.button2));
        arrayList.add((Button) findViewById(ResourceIds.Id.button3));
        // At most two campaign buttons are shown
        for (int i = 0; i < Math.min(size, 2); i++) {
            Button button2 = (Button) arrayList.get(i);
            button2.setVisibility(0);
            final CampaignButton campaignButton = (CampaignButton) buttons.get(i);
            button2.setText(((CampaignButton) buttons.get(i)).getText());
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogActivity.setCampaignHolder(campaignButton);
                    dialogActivity.finish();
                    campaignButton.perform(dialogActivity);
                }
            });
        }
    }
}
