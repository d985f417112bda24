/*
 * Builds and posts the app's status notifications, each kind being a DrivinNotification constant
 * that pairs a fixed notification ID with a builder for that kind's content. Callers pick a
 * constant and call notify, notifyWithCustomMessage, getNewNotification or cancel. On Android O
 * and later each of the three build paths first registers the shared low-importance channel. Each
 * builder object is created once with its enum constant and reused for every call, so a
 * PendingIntent cached inside a builder persists for the life of the process.
 */
package com.evnetra.drivin.app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.LoginActivity;

public class NotificationHandler {

	/**
	 * Request code for the content PendingIntent that the charger-unplugged and no-route builders
	 * create; both pass the same code and an equivalent intent.
	 */
	private static final int MAIN_ACTIVITY_REQUEST_CODE = 300;

	/**
	 * Each constant posts under its own ID, so posting the same kind again replaces the
	 * notification on screen instead of adding another, and cancel removes it by that ID.
	 */
	private static final int NOTIFICATION_CODE_CHARGER_UNPLUGGED = 200;
	private static final int NOTIFICATION_CODE_NO_ACTIVE_ROUTE = 201;
	private static final int NOTIFICATION_CODE_GPS_SERVICE = 202;
	private static final int NOTIFICATION_CODE_GPS_DISABLED = 203;
	private static final int NOTIFICATION_CODE_ACCOUNT_DELETED = 204;
	private static final int NOTIFICATION_CODE_NOT_AUTHORIZED = 205;
	private static final int NOTIFICATION_CODE_LOCATION_PERMISSIONS_REVOKED = 206;
	private static final int NOTIFICATION_CODE_ARRIVED_LOCATION = 207;



	/**
	 * Constructor arguments are evaluated once when the enum class loads, so each constant keeps
	 * one builder instance for every later call.
	 */
	public enum DrivinNotification {
		GPS_SERVICE(NOTIFICATION_CODE_GPS_SERVICE, new GpsServiceNotificationBuilder()),
		NO_ACTIVE_ROUTE_SELECTED(NOTIFICATION_CODE_NO_ACTIVE_ROUTE, new NoRouteSelectedNotificationBuilder()),
		CHARGER_UNPLUGGED(NOTIFICATION_CODE_CHARGER_UNPLUGGED , new ChargerUnpluggedNotificationBuilder()),
		GPS_DISABLED(NOTIFICATION_CODE_GPS_DISABLED , new GpsDisabledNotificationBuilder()),
		ACCOUNT_DELETED(NOTIFICATION_CODE_ACCOUNT_DELETED , new AccountDeletedNotificationBuilder()),
		INVALID_CREDENTIALS(NOTIFICATION_CODE_NOT_AUTHORIZED , new CredentialsInvalidNotificationBuilder()),
		LOCATION_PERMISSIONS_REVOKED(NOTIFICATION_CODE_LOCATION_PERMISSIONS_REVOKED , new PermissionsRevokedNotificationBuilder()),
		ARRIVED_LOCATION(NOTIFICATION_CODE_ARRIVED_LOCATION , new ArrivedNotificationBuilder());

		private int mNotificationId;
		private NotificationBuilder mNotificationBuilder;
		/**
		 * Shared by every constant, so all these notifications live in one channel whose settings
		 * come from createChannel.
		 */
		private static final String NOTIFICATION_CHANNEL_ID = "my_channel";

		DrivinNotification(int notificationId, NotificationBuilder notificationBuilder) {
			this.mNotificationId = notificationId;
			this.mNotificationBuilder = notificationBuilder;
		}

		public int getNotificationId() {
			return mNotificationId;
		}

		/**
		 * Builds the notification without posting it and hands it to the caller. The message is
		 * always empty here, so ARRIVED_LOCATION built this way gets empty big text.
		 */
		public Notification getNewNotification(Context context) {
			NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				createChannel(mNotifyManager);
			}

			return mNotificationBuilder.buildNotification(context, NOTIFICATION_CHANNEL_ID, "");
		}

		/**
		 * Registers the channel before posting, because on O and later a notification whose
		 * channel does not exist is not shown. Posting again under mNotificationId updates the
		 * existing notification.
		 */
		public void notify(Context context) {
			NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createChannel(mNotifyManager);
			}

			mNotifyManager.notify(mNotificationId, mNotificationBuilder.buildNotification(context, NOTIFICATION_CHANNEL_ID, ""));
		}

		/**
		 * The message reaches the builder, but among the builders shown only
		 * ArrivedNotificationBuilder reads it; every other kind ignores it and shows its fixed
		 * string resources.
		 */
		public void notifyWithCustomMessage(Context context, String mMessage) {
			NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createChannel(mNotifyManager);
			}

			mNotifyManager.notify(mNotificationId, mNotificationBuilder.buildNotification(context, NOTIFICATION_CHANNEL_ID, mMessage));
		}

		/**
		 * Runs on every post. When a channel with this ID already exists, Android updates only its
		 * name and description, so the low importance and the light and vibration settings from
		 * the first creation stay in place.
		 */
		@RequiresApi(api = Build.VERSION_CODES.O)
		private void createChannel(NotificationManager mNotifyManager) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Create the NotificationChannel
				NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_LOW);
				mChannel.setDescription("Channel description");
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.setVibrationPattern(new long[]{0});
				mChannel.enableVibration(false);
				mNotifyManager.createNotificationChannel(mChannel);
			}
		}

		/**
		 * Removes the posted notification with this constant's ID; no channel is needed to cancel.
		 */
		public void cancel(Context context) {
			NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyManager.cancel(mNotificationId);
		}
	}

	/**
	 * The message parameter carries free text from notifyWithCustomMessage and is an empty string
	 * on the other paths.
	 */
	private interface NotificationBuilder {
		Notification buildNotification(Context context, String notificationChannelId, String message);
	}

	/**
	 * Fixed title and text with no content intent, so tapping it opens nothing; the zero vibration
	 * pattern matches the channel's disabled vibration.
	 */
	private static class GpsServiceNotificationBuilder implements NotificationBuilder {

		@Override
		public Notification buildNotification(Context context, String notificationChannelId, String message) {
			return new NotificationCompat.Builder(context, notificationChannelId)
					.setContentTitle(context.getString(R.string.notification_gps_service_title))
					.setContentText(context.getString(R.string.notification_gps_service_content))
					.setSmallIcon(R.drawable.notification_small_icon)
					.setVibrate(new long[]{0})
					.build();
		}
	}

	/**
	 * Shows the caller's message only as BigTextStyle text and sets no content text, so the
	 * collapsed view shows just the title. PRIORITY_MAX affects only devices below O; from O on,
	 * the channel's importance decides.
	 */
	private static class ArrivedNotificationBuilder implements NotificationBuilder {

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Notification buildNotification(Context context, String notificationChannelId, String message) {
			return new NotificationCompat.Builder(context, notificationChannelId)
					.setContentTitle(context.getString(R.string.notification_gps_service_title))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(message))
					.setSmallIcon(R.drawable.notification_small_icon)
					.setPriority(Notification.PRIORITY_MAX)
					.build();
		}
	}

	private static class ChargerUnpluggedNotificationBuilder implements NotificationBuilder {

		/**
		 * Built on first use and reused on later calls, because the builder instance is shared
		 * through its enum constant.
		 */
		private PendingIntent mPendingIntent;

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Notification buildNotification(Context context, String notificationChannelId, String message) {

			// Points at LoginActivity with the MAIN action and LAUNCHER category, matching the
			// launcher's own intent. Flags of 0 with an equivalent intent and request code return
			// the PendingIntent already held by the system.
			if (mPendingIntent == null) {
				Intent notificationIntent = LoginActivity.getIntent(context);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mPendingIntent = PendingIntent.getActivity(context, MAIN_ACTIVITY_REQUEST_CODE, notificationIntent, 0);
			}

			return new NotificationCompat.Builder(context, notificationChannelId)
					.setContentTitle(context.getString(R.string.notification_drivin_monitoring_service))
					.setContentText(context.getString(R.string.notification_warning_charger_unplugged))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(context.getString(R.string.notification_warning_charger_unplugged)))
					.setSmallIcon(R.drawable.notification_small_icon)
					.setContentIntent(mPendingIntent)
					.build();
		}
	}

	/**
	 * Same tap behaviour as the charger-unplugged builder. With the same request code and an
	 * equivalent intent, both builders end up with the same system PendingIntent.
	 */
	private static class NoRouteSelectedNotificationBuilder implements NotificationBuilder {

		private PendingIntent mPendingIntent;

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Notification buildNotification(Context context, String notificationChannelId, String message) {

			if (mPendingIntent == null) {
				Intent notificationIntent = LoginActivity.getIntent(context);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mPendingIntent = PendingIntent.getActivity(context, MAIN_ACTIVITY_REQUEST_CODE, notificationIntent, 0);

			}

			return new NotificationCompat.Builder(context, notificationChannelId)
					.setContentTitle(context.getString(R.string.notification_drivin_monitoring_service))
					.setContentText(context.getString(R.string.notification_warning_no_active_route_selected))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(context.getString(R.string.notification_warning_no_active_route_selected)))
					.setSmallIcon(R.drawable.notification_small_icon)
					.setContentIntent(mPendingIntent)
					.build();
		}
	}

	/**
	 * Text appears only in the expanded BigTextStyle view, and there is no content intent.
	 */
	private static class GpsDisabledNotificationBuilder implements NotificationBuilder {

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Notification buildNotification(Context context, String notificationChannelId, String message) {
			return new NotificationCompat.Builder(context, notificationChannelId)
					.setContentTitle(context.getString(R.string.notification_gps_service_title))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(context.getString(R.string.notification_gps_disabled)))
					.setSmallIcon(R.drawable.notification_small_icon)
					.setPriority(Notification.PRIORITY_MAX)
					.build();
		}
	}

	/**
	 * Same string is set as both collapsed text and big text, so the message reads the same
	 * whether the notification is expanded or not.
	 */
	private static class AccountDeletedNotificationBuilder implements NotificationBuilder {

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Notification buildNotification(Context context, String notificationChannelId, String message) {
			return new NotificationCompat.Builder(context, notificationChannelId)
					.setContentTitle(context.getString(R.string.notification_gps_service_title))
					.setContentText(context.getString(R.string.notification_warning_account_deleted))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(context.getString(R.string.notification_warning_account_deleted)))
					.setSmallIcon(R.drawable.notification_small_icon)
					.setPriority(Notification.PRIORITY_MAX)
					.build();
		}
	}

	/**
	 * Same layout as the account-deleted builder, with the not-authorized string.
	 */
	private static class CredentialsInvalidNotificationBuilder implements NotificationBuilder {

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Notification buildNotification(Context context, String notificationChannelId, String message) {
			return new NotificationCompat.Builder(context, notificationChannelId)
					.setContentTitle(context.getString(R.string.notification_gps_service_title))
					.setContentText(context.getString(R.string.notification_not_authorized))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(context.getString(R.string.notification_not_authorized)))
					.setSmallIcon(R.drawable.notification_small_icon)
					.setPriority(Notification.PRIORITY_MAX)
					.build();
		}
	}

	/**
	 * Same layout as the account-deleted builder, with the permissions-revoked string.
	 */
	private static class PermissionsRevokedNotificationBuilder implements NotificationBuilder {

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Notification buildNotification(Context context, String notificationChannelId, String message) {
			return new NotificationCompat.Builder(context, notificationChannelId)
					.setContentTitle(context.getString(R.string.notification_gps_service_title))
					.setContentText(context.getString(R.string.notification_permissions_revoked))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(context.getString(R.string.notification_permissions_revoked)))
					.setSmallIcon(R.drawable.notification_small_icon)
					.setPriority(Notification.PRIORITY_MAX)
					.build();
		}
	}
}
