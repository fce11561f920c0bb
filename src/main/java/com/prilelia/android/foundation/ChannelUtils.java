/*
 * createNotificationBuilder registers the channel before making the builder, so on Android 8 and
 * later a notification built from it always has its channel. Older platforms skip registration,
 * and there the builder's channel id has no effect.
 */
package com.prilelia.android.foundation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notification channels (Android 8+) and builders posting to them.
 */
public class ChannelUtils {

	public enum Channel {
		GENERAL("general", "General", NotificationManager.IMPORTANCE_DEFAULT);

		final String id;
		final String name;
		final int importance;

		Channel(String id, String name, int importance) {
			this.id = id;
			this.name = name;
			this.importance = importance;
		}
	}

	/** A builder for the channel, creating the channel first where the platform has channels. */
	public static NotificationCompat.Builder createNotificationBuilder(Context context, Channel channel) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Registering an existing id again is allowed. The platform keeps a channel's
			// importance once the channel exists, so changing the value here does not alter
			// installed channels.
			manager.createNotificationChannel(new NotificationChannel(channel.id, channel.name, channel.importance));
		}
		return new NotificationCompat.Builder(context, channel.id);
	}
}
