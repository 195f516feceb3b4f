package unnamed

internal object LambdaRenderer {
    /**
     * The lambda's first generic interface, or its generic superclass when it declares none, with
     * the package of Kotlin's function types dropped.
     */
    fun renderLambdaToString(lambda: LambdaBase<*>): String {
        val type = lambda.javaClass.genericInterfaces.firstOrNull() ?: lambda.javaClass.genericSuperclass
        return type.typeName.removePrefix("kotlin.jvm.functions.")
    }
}
