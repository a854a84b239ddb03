package com.dorbevex.android.internal.notification;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.f;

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
    public void setBigPicture(f.d notificationBuilder, Bitmap bitmap){
        f.b bigPictureStyle = new f.b();
        bigPictureStyle.a(pushMessage.getMessage());
        bigPictureStyle.a(bitmap);
        notificationBuilder.a( bigPictureStyle);
    }

    /**
     * Supplies a block of text that is shown in the expanded form of a notification, according to the given text.
     * @param notificationBuilder Notification builder to activate big text
     * @param bigText Provide that string to show when expanded
     */
    public void setBigText(f.d notificationBuilder, String bigText){
        f.c bigTextStyle = new f.c();
        bigTextStyle.a(bigText);
        notificationBuilder.a(bigTextStyle);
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
