/*
 * Turns a list index into a content type by passing the item at that index to the mapper; an
 * out-of-range index throws.
 */
package com.example.iptvplayer

class SettingsItemsContentType(private val contentTypeMapper: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentTypeMapper(list[index])
}
