package app.initial

/** Supplies the first value of a generated sequence. */
fun interface InitialValueSupplier {
    fun initialValue(): Any?

    companion object {
        lateinit var instance: InitialValueSupplier
    }
}
