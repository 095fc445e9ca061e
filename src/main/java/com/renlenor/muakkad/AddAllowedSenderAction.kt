/*
 * Turns MainViewModel.addAllowedSender into a (String) -> Unit callback that passes each value
 * straight through.
 */
package com.renlenor.muakkad

import com.renlenor.muakkad.ui.MainViewModel

internal class AddAllowedSenderAction(
    private val viewModel: MainViewModel,
) : ((String) -> Unit) {
    override fun invoke(value: String) {
        viewModel.addAllowedSender(value)
    }
}
