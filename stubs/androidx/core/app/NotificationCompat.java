// Stand-in for AndroidX Core's NotificationCompat, which no registry here serves:
// it hands on to the platform's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    public static class Builder extends Notification.Builder {

        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
