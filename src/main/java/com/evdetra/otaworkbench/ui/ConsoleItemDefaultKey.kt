package com.evdetra.otaworkbench.ui

// Default key for console items: no explicit key.
object ConsoleItemDefaultKey : Function1<Any?, Any?> {
    /**
     * Null means no explicit key, so Compose keys each item by position.
     */
    override fun invoke(item: Any?): Any? = null
}
