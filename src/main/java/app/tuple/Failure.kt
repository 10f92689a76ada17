/*
 * Wraps a Throwable as a serializable failure value whose equality, hash and text all follow the
 * wrapped cause.
 */
package app.tuple

import java.io.Serializable

class Failure(@JvmField val cause: Throwable) : Serializable {
    override fun equals(other: Any?): Boolean {
        return other is Failure && cause == other.cause
    }

    override fun hashCode(): Int {
        return cause.hashCode()
    }

    override fun toString(): String {
        return "Failure($cause)"
    }
}
