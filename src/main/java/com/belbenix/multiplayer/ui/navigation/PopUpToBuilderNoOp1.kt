/*
 * A shared popUpTo block that leaves PopUpToBuilder defaults untouched.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.navigation.PopUpToBuilder

object PopUpToBuilderNoOp1 : (PopUpToBuilder) -> Unit {
	override fun invoke(builder: PopUpToBuilder) = Unit
}
