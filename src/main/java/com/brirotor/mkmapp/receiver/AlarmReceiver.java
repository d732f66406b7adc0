/*
 * Handles an alarm broadcast by counting items that are complete but not yet sent and, if there
 * are any, posting a notification that states the count. Only an intent whose boolean extra
 * alarmOutboxNotification is true is acted on; any other intent is ignored.
 */
package com.brirotor.mkmapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.ItemSummary;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getExtras().containsKey("alarmOutboxNotification") &&
                intent.getExtras().getBoolean("alarmOutboxNotification")) {
            // If the query throws, the exception is swallowed and the count stays 0, so no
            // notification is posted.
            int count = 0;
            try {
                count = ItemSummary.selectCompleteAndUnsentItems().size();
            } catch (Exception e) {
            }

            if(count > 0) {
                String message;
                // Exactly one item uses the singular message; for example a count of 3 uses the
                // plural format, with 3 filled in.
                if(count == 1) {
                    message = String.format(context.getString(R.string.msg_outbox_notification_single), count);
                } else {
                    message = String.format(context.getString(R.string.msg_outbox_notification), count);
                }


                Notification notification = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setContentIntent(Delegate.inst().buildNotificationIntent())
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .build();

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 0 means each new outbox notification replaces the one posted before
                // it.
                notificationManager.notify(0, notification);
            }
        }
    }
}
