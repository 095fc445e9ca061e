/*
 * A no-argument callback bound to one receipt row. Each call stores that row in selectedMessage
 * and replaces any earlier selection.
 */
package com.renlenor.muakkad

import androidx.compose.runtime.MutableState
import com.renlenor.muakkad.data.ReceiptEntity

internal class SelectMessageAction(
    private val row: ReceiptEntity,
    private val selectedMessage: MutableState<ReceiptEntity?>,
) : (() -> Unit) {
    override fun invoke() {
        selectedMessage.value = row
    }
}
