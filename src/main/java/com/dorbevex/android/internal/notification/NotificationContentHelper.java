package com.dorbevex.android.internal.notification;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dorbevex.android.internal.session.PushData;

/**
 * Chooses the expanded style of a notification from the push data. The attachment string alone
 * decides whether an image is attempted.
 */
class NotificationContentHelper {

    private final PushData pushMessage;

    public NotificationContentHelper(PushData pushMessage) {
        this.pushMessage = pushMessage;
    }

    /**
     * Include a large bitmap in this notification
     * @param notificationBuilder Notification builder to activate big picture
     * @param bitmap The image that appears when the notification is expanded
     */
    public void setBigPicture(NotificationCompat.Builder notificationBuilder, Bitmap bitmap){
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setSummaryText(pushMessage.getMessage());
        bigPictureStyle.bigPicture(bitmap);
        notificationBuilder.setStyle( bigPictureStyle);
    }

    /**
     * Supplies a block of text that is shown in the expanded form of a notification, according to the given text.
     * @param notificationBuilder Notification builder to activate big text
     * @param bigText Provide that string to show when expanded
     */
    public void setBigText(NotificationCompat.Builder notificationBuilder, String bigText){
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(bigText);
        notificationBuilder.setStyle(bigTextStyle);
    }

    /**
     * Null and empty attachments both count as no image. This is the exact complement of
     * hasImageUrl, so displayNotification runs exactly one of its two branches.
     */
    public boolean hasNoImageUrl(){
        return TextUtils.isEmpty(pushMessage.getAttachment());
    }

    public boolean hasImageUrl(){
        return !TextUtils.isEmpty(pushMessage.getAttachment());
    }
}
