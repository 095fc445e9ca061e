/*
 * A key function that maps every item to null and ignores its argument.
 */
package com.renlenor.muakkad

internal object DefaultItemKey : ((Any?) -> Any?) {
    override fun invoke(value: Any?): Any? = null
}
