package caption.overlay

/**
 * A final recognition result. The window keys its segments by time.
 */
internal class RecognitionResult(val time: Long, val text: String)
