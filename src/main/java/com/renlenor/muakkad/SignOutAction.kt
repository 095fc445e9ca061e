/*
 * A no-argument callback that calls MainViewModel.signOut each time it is invoked.
 */
package com.renlenor.muakkad

import com.renlenor.muakkad.ui.MainViewModel

internal class SignOutAction(
    private val viewModel: MainViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.signOut()
    }
}
