package unnamed

object MessageLogger {

    /**
     * Accepts any non-null value and produces no visible output.
     */
    fun log(msg: Any) {
        // Output is disabled; the message is only converted to text.
        msg.toString()
    }

}
