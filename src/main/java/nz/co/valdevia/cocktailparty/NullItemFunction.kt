package nz.co.valdevia.cocktailparty

object NullItemFunction : Function1<Any?, Void?> {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(item: Any?): Void? = null
}
