/*
 * Function object that returns a notification's package name, usable wherever a (Notification) ->
 * String key selector is expected.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Notification

/**
 * @suppress
 */
private object PackageNameSelector : (Notification) -> String {
    override fun invoke(notification: Notification): String {
        return notification.packageName
    }
}
