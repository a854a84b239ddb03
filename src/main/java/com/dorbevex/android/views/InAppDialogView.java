/*
 * Fills the in-app dialog layout for a classic campaign inside a DialogActivity: the campaign
 * text, a dismiss button that finishes the activity, and up to two campaign buttons. Each campaign
 * button records itself as the clicked button, finishes the activity and then performs its action
 * with that activity.
 */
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
        List<CampaignButton> buttons = classicCampaign.getButtons();
        int size = buttons.size();
        // With two or more campaign buttons the container stacks vertically; with zero or one it
        // lays them side by side.
        linearLayout.setOrientation(size > 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        Button dismissButton = (Button) findViewById(ResourceIds.Id.button1);
        dismissButton.setVisibility(View.VISIBLE);
        dismissButton.setText(classicCampaign.getDismissLabel());
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogActivity.finish();
            }
        });
        // Slots are filled in order, so the first campaign button goes to button2; unused slots
        // keep the visibility the layout gives them.
        List<Button> buttonViews = new ArrayList<>();
        buttonViews.add((Button) findViewById(ResourceIds.Id.button2));
        buttonViews.add((Button) findViewById(ResourceIds.Id.button3));
        // At most two campaign buttons are shown
        for (int i = 0; i < Math.min(size, 2); i++) {
            Button buttonView = buttonViews.get(i);
            buttonView.setVisibility(View.VISIBLE);
            final CampaignButton campaignButton = buttons.get(i);
            buttonView.setText(buttons.get(i).getText());
            buttonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked button is recorded before finish is called; perform still runs
                    // after finish, since finish only asks the activity to close.
                    dialogActivity.setClickedButton(campaignButton);
                    dialogActivity.finish();
                    campaignButton.perform(dialogActivity);
                }
            });
        }
    }
}
