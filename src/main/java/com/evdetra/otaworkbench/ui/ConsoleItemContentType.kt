package com.evdetra.otaworkbench.ui

// Maps a list index to the content type of the item at that index.
class ConsoleItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks up items at call time; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
