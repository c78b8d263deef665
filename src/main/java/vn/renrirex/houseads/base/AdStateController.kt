/*
 * Tracks one ad's lifecycle through four states: the check methods only read the state, and the
 * mark methods set any state with no ordering enforced.
 */
package vn.renrirex.houseads.base

class AdStateController {
    enum class State {
        IDLE, LOADING, READY, SHOWING
    }

    var state: State = State.IDLE
        private set

    fun canLoad() = state == State.IDLE
    fun canShow() = state == State.READY
    fun showing() = state == State.SHOWING

    fun markLoading() { state = State.LOADING }
    fun markReady() { state = State.READY }
    fun markShowing() { state = State.SHOWING }
    fun reset() { state = State.IDLE }
}
