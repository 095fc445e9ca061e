/*
 * Lists the three update kinds an UpdatePolicy can carry, from None up to Required.
 */
package com.renlenor.muakkad.sync

enum class UpdateType {
    None,
    Optional,
    Required
}
