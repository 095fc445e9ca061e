/*
 * Turns MainViewModel.removeAllowedSender into a (String) -> Unit callback that forwards each
 * value unchanged.
 */
package com.renlenor.muakkad

import com.renlenor.muakkad.ui.MainViewModel

internal class RemoveAllowedSenderAction(
    private val viewModel: MainViewModel,
) : ((String) -> Unit) {
    override fun invoke(value: String) {
        viewModel.removeAllowedSender(value)
    }
}
