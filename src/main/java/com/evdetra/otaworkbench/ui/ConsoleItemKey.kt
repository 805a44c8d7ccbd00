package com.evdetra.otaworkbench.ui

// Maps a list index to the key of the item at that index.
class ConsoleItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks up items at call time; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
