package unnamed

import java.io.Serializable

internal abstract class LambdaBase<out R>(public val arity: Int) : Marker<R>, Serializable {
    /**
     * Text comes from LambdaRenderer instead of the default identity string.
     */
    override fun toString(): String {
        val s = LambdaRenderer.renderLambdaToString(this)
        return s
    }
}
