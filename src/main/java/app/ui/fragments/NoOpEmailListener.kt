package app.ui.fragments

// Default submit callback that ignores the entered e-mail.
class NoOpEmailListener() : (String) -> Unit {
    /**
     * Ignores the argument on purpose.
     */
    override fun invoke(it: String) {
    }
}
