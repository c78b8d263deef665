/*
 * Sealed root of parsed ad models, implemented within this package and module.
 */
package vn.renrirex.houseads.modals

sealed interface AdModal {
}
