/*
 * Turns an item-based key function into an index lookup: it passes items[index] to key.
 */
package com.renlenor.muakkad

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = key(items[index])
}
