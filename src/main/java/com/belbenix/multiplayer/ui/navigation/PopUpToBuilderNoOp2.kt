/*
 * A second popUpTo block that keeps every PopUpToBuilder default.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.navigation.PopUpToBuilder

object PopUpToBuilderNoOp2 : (PopUpToBuilder) -> Unit {
	override fun invoke(builder: PopUpToBuilder) = Unit
}
