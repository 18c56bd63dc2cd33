/*
 * Builds and posts the app's plan notifications and reports or opens the user's notification
 * settings. run turns a Notification into a private Info bundle through getInfoByNotification,
 * which builds the tap, dismiss and edit PendingIntents and a bitmap icon. It then posts the
 * notification on one of two paths chosen by API level. On Oreo and later the plan channel is
 * created on first use and carries the sound, vibration and lights; before Oreo these are set on
 * each notification. createNotificationChannel can also be called ahead of time, and only the ID
 * in CHANNEL_PLAN is accepted.
 */
package com.brirorex.appnotificationplan.lib

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.model.Notification
import com.brirorex.appnotificationplan.receiver.NotificationReceiver
import java.util.Date

object Notifier {
    /** プラン用通知チャンネルID */
    const val CHANNEL_PLAN = "plan"

    /**
     * Log tag, taken from the class name of this singleton.
     */
    private val mTag = this.javaClass.name

    /**
     * 通知オブジェクトから通知情報オブジェクトを取得し、通知を実行する。
     */
    fun run(context: Context, notification: Notification) {
        val info = getInfoByNotification(context, notification)
        // A disabled state only logs a warning; the notification is still built and posted.
        if (!isNotificationEnabled(context, info.channelId)) {
            Log.w(mTag, "Notification disabled at Notifier.run.")
        }

        // From Oreo on, a notification needs an existing channel, so that path makes sure the
        // channel exists first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifyGreaterThanOrEqualAndroidOreo(context, info)
        } else {
            notifyLessThanAndroidOreo(context, info)
        }
    }

    /**
     * Holds everything one post needs. vibrate and lightColor are read only by the pre-Oreo path,
     * because on Oreo and later the channel supplies them.
     */
    private data class Info(
        val channelId: String,
        val id: Int,
        val title: String,
        val label: String,
        val smallIcon: Int,
        val largeIcon: Bitmap?,
        val notificationColor: Int,
        val vibrate: List<Long>,
        val lightColor: Int,
        val sound: Uri,
        val contentIntent: PendingIntent,
        val deleteIntent: PendingIntent,
        val actions: List<NotificationCompat.Action>
    )

    /**
     * 通知チャンネルを作成する。
     */
    fun createNotificationChannel(context: Context, channelId: String) {
        /**
         * Channels do not exist before Oreo, so the call does nothing there.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        /**
         * Throws a RuntimeException for any ID other than CHANNEL_PLAN.
         */
        val channel = getNotificationChannel(context, channelId)
        /**
         * Creating a channel whose ID already exists does not reset the settings the user has
         * changed on it.
         */
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 通知設定が有効状態かどうかを返す。
     */
    fun isNotificationEnabled(context: Context, channelId: String): Boolean {
        // Both switches must be on: the app-wide one, and on Oreo and later the channel one. For
        // example, on API 26 with the app allowed and the "plan" channel set to none, the result
        // is false.
        return (
                isNotificationEnabled(context) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isNotificationChannelEnabled(context, channelId))
                )
    }

    /**
     * 通知設定画面を開く。
     */
    fun openNotificationSettings(context: Context, channelId: String) {
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        // From Tiramisu on, only the package is passed and the package name is a fixed string, so
        // the screen opens at the app level rather than at the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, "com.brirorex.appnotificationplan")
        } else if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            // Before Oreo, the settings screen reads these plain string extras instead of the
            // Settings constants.
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }
        // The caller's context may not be an Activity, and starting an activity from such a
        // context needs a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * 通知チャンネル設定が有効かどうかを返す。
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun isNotificationChannelEnabled(context: Context, channelId: String): Boolean {
        // An empty ID gives false. A channel that has not been created yet makes the safe call
        // yield null, which differs from IMPORTANCE_NONE, so a missing channel counts as enabled.
        return (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId.isNotEmpty() &&
                        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(
                            channelId
                        )?.importance != NotificationManager.IMPORTANCE_NONE
                )
    }

    /**
     * 通知設定が有効状態かどうかを返す。
     */
    private fun isNotificationEnabled(context: Context): Boolean {
        // The compat wrapper also answers on API levels without a native check.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * 通知を実行する (版：Android Oreo以上)。
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun notifyGreaterThanOrEqualAndroidOreo(context: Context, info: Info) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every post but creates the channel only the first time, so the user's later
        // changes to it are kept.
        createNotificationChannelIfNeeded(context, info.channelId)
        // Auto-cancel removes the notification when its content is tapped.
        val builder = NotificationCompat.Builder(context, info.channelId).setColor(info.notificationColor)
            .setSmallIcon(info.smallIcon).setLargeIcon(info.largeIcon).setContentTitle(info.title)
            .setContentText(info.label).setTicker(info.label).setAutoCancel(true).setChannelId(info.channelId)
            .setContentIntent(info.contentIntent).setDeleteIntent(info.deleteIntent)
        for (action in info.actions) builder.addAction(action)
        // Posting again with the same id replaces the notification already shown under that id.
        notificationManager.notify(info.id, builder.build())
    }

    /**
     * 通知を実行する (版：Android Oreo未満)。
     */
    @Suppress("DEPRECATION")
    private fun notifyLessThanAndroidOreo(context: Context, info: Info) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The builder without a channel ID is deprecated, hence the suppression above. High
        // priority plus sound, vibration and lights stand in for what the channel holds on newer
        // versions.
        val builder = NotificationCompat.Builder(context).setColor(info.notificationColor)
            .setSmallIcon(info.smallIcon).setLargeIcon(info.largeIcon).setContentTitle(info.title)
            .setContentText(info.label).setTicker(info.label).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(info.contentIntent).setDeleteIntent(info.deleteIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVibrate(info.vibrate.toLongArray())
            .setLights(info.lightColor, 3000 /* onMs */, 3000 /* offMs */)
        for (action in info.actions) builder.addAction(action)
        notificationManager.notify(info.id, builder.build())
    }

    /**
     * チャンネル ID に対応する通知チャンネルが存在しない場合のみ、作成する。
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannelIfNeeded(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Checking for an existing channel first avoids rebuilding it on every post.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            createNotificationChannel(context, channelId)
        }
    }

    /**
     * 通知チャンネルを取得する。
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun getNotificationChannel(context: Context, channelId: String): NotificationChannel {
        // NotificationChannel is not available before Oreo, so reaching here on an older version
        // fails loudly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw RuntimeException("Unsupported version.")

        return when (channelId) {
            CHANNEL_PLAN -> {
                // High importance lets the system show the notification as a heads-up alert.
                val channel = NotificationChannel(
                    CHANNEL_PLAN, context.getString(R.string.notification_channel_plan_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = context.getString(R.string.notification_channel_plan_description)
                channel.setShowBadge(true)
                channel.enableLights(true)
                channel.lightColor = Color.GREEN
                channel.enableVibration(true)
                // The pattern alternates wait and vibrate phases: 500 ms off, then on, off, on,
                // off, about 2.5 s in total. getInfoByNotification passes the same values for
                // versions before Oreo.
                channel.vibrationPattern = longArrayOf(500 /* wait */, 500 /* onMs */, 500 /* offMs */, 500 /* onMs */, 500 /* offMs */)
                // Passing null audio attributes leaves the system default attributes in place.
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
                channel
            }
            else -> throw RuntimeException("Unsupported channel ID.")
        }
    }

    /**
     * 通知オブジェクトから通知情報オブジェクトを取得する。
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Suppress("DEPRECATION")
    private fun getInfoByNotification(context: Context, n: Notification): Info {
        // Only the icon is used from the object returned for the notification's package name.
        val alternative = App.getAlternative(n.packageName)

        val contentIntent = getPendingIntent(context, n, Notification.ACTION_LAUNCH)
        val deleteIntent = getPendingIntent(context, n, Notification.ACTION_DELETE)
        // This intent drives the single Edit action button added below.
        val editActionIntent = getPendingIntent(context, n, Notification.ACTION_EDIT)
        val actions = listOf<NotificationCompat.Action>(
            NotificationCompat.Action.Builder(
                R.drawable.ic_edit_dark_24dp,
                context.getString(R.string.edit), editActionIntent
            ).build()
        )

        val channelId = CHANNEL_PLAN
        val id = n.id
        val title = n.title
        val contentText = n.label
        // The large icon must be a Bitmap, so the Drawable is converted, and a non-bitmap drawable
        // is drawn into a new one.
        val icon = drawableToBitmap(alternative.icon)
        // A transparent accent color leaves the color to the system.
        val notificationColor = ContextCompat.getColor(context, android.R.color.transparent)
        val vibrate = listOf(500L /* wait */, 500L /* onMs */, 500L /* offMs */, 500L /* onMs */, 500L /* offMs */)
        val lightColor = Color.GREEN
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        return Info(
            channelId, id, title, contentText, R.drawable.ic_notification,
            icon, notificationColor, vibrate, lightColor, sound, contentIntent, deleteIntent, actions
        )
    }

    /**
     * 通知操作に紐づく PendingIntent を取得する。
     */
    @Suppress("DEPRECATION")
    private fun getPendingIntent(context: Context, n: Notification, action: String): PendingIntent {
        val intent: Intent
        if (action == Notification.ACTION_LAUNCH) {
            // A package with no launcher entry opens the plan's form instead, as Launcher does.
            intent = context.packageManager.getLaunchIntentForPackage(n.packageName)
                    ?: return getPendingIntent(context, n, Notification.ACTION_EDIT)
        } else if (action == Notification.ACTION_EDIT) {
            intent = Intent(context, MainActivity::class.java)
            intent.action = "EDIT"
            intent.addCategory("PLAN")
            // Stores the creation time in milliseconds. Extras do not make PendingIntents
            // distinct, so FLAG_UPDATE_CURRENT overwrites this value on a later call.
            intent.putExtra("time", Date().time)
            // MainActivity uses planId to open the right plan for editing.
            intent.putExtra("planId", n.planId)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        } else {
            intent = Intent(context, NotificationReceiver::class.java)
            intent.action = action
        }
        // Every target, receiver or activity, gets the notification id so it can tell which
        // notification was acted on.
        intent.putExtra("id", n.id)

        // The receiver-bound "delete" intent is wrapped with getBroadcast and the others with
        // getActivity; all three share request code n.id. FLAG_UPDATE_CURRENT makes a later call
        // for the same id and action replace the extras of the earlier one.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                // From Marshmallow on, the intent is made immutable so the system cannot change
                // its extras.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        // Only intents from the last branch target NotificationReceiver, meaning any action other
        // than launch or edit. A launch intent points at the other app's activity, so it falls
        // through to getActivity.
        if (intent.component?.className == NotificationReceiver::class.java.name) {
            return PendingIntent.getBroadcast(context, n.id, intent, flags)
        }
        return PendingIntent.getActivity(
            context,
            n.id,
            intent,
            flags
        )
    }

    /**
     * Drawable オブジェクトを Bitmap オブジェクトに変換する。
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A BitmapDrawable that already holds a bitmap is returned as is, without copying.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap

        val width: Int
        val height: Int
        // Drawables with no intrinsic size, such as a plain ColorDrawable that reports -1, get a
        // 1x1 bitmap filled with their content.
        if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            width = drawable.intrinsicWidth
            height = drawable.intrinsicHeight
        } else {
            width = 1
            height = 1
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Stretches the drawable over the whole bitmap. This changes the bounds of the passed
        // Drawable itself.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
