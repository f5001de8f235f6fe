/*
 * Pairs each of four enum constants with a fixed string, exposed as pref_name.
 */
package ru.zallano.satellitewallpaper.utils

enum class PreferencesNames(val pref_name: String) {
    UPDATE_INTERVAL("pref_update_interval"),
    NOTIFY_ALLOW("pref_notify_allow"),
    IMAGE_SOURCE("pref_image_source"),
    IMAGE_MODE("pref_image_mode")
}
