/*
 * Holds two nullable values in a serializable pair, printed as (first, second).
 */
package app.tuple

import java.io.Serializable

data class Pair(@JvmField val first: Any?, @JvmField val second: Any?) : Serializable {
    override fun toString(): String {
        return "($first, $second)"
    }
}
