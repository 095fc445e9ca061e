package com.renlenor.muakkad

/**
 * Returns null for every item, whatever its value.
 */
private object DefaultItemKey : ((Any?) -> Any?) {
    override fun invoke(value: Any?): Any? = null
}
