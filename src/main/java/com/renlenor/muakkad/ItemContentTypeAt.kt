/*
 * Turns an item-based content-type function into an index lookup: it reads items[index], which
 * throws if the index is out of range.
 */
package com.renlenor.muakkad

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
