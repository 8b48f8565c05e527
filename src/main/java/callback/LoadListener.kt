package callback

/**
 * Told each time one of a screen's requests has answered; count is how many have answered so far.
 */
interface LoadListener {
    /**
     * Called once for each answered request.
     */
    fun onLoad(count: Int)
}
