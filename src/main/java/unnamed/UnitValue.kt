package unnamed

object UnitValue {
    /**
     * Prints the same as Kotlin's Unit, so logged values read alike.
     */
    override fun toString(): String {
        return "kotlin.Unit"
    }
}
