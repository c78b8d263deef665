/*
 * Banner AdModal holding only the packageOrUrl string.
 */
package vn.renrirex.houseads.modals

data class BannerModal(val packageOrUrl:String): AdModal
