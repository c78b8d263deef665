/*
 * The ad events reported to the ad server; the lower-case name is the event_type sent.
 */
package vn.renrirex.houseads.extensions

enum class AdEventType {
    DISPLAY, CLICK
}
