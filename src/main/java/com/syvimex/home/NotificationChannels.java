/*
 * Wraps creation of a NotificationChannel from an id, a display name and an importance level.
 */
package com.syvimex.home;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
