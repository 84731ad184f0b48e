/*
 * Builds the content lambda for the login destination, which serves both first sign-in and adding
 * an account. The mode comes from the route of the previous back stack entry. It decides whether
 * the fields are cleared, how much of the stack a successful login removes, and whether a back
 * handler is passed at all.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.login.LoginScreen
import com.belbenix.multiplayer.ui.login.LoginViewModel

internal fun loginDestination(
    navController: NavHostController,
    factory: AppViewModelFactory
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val prevRoute = navController.previousBackStackEntry?.destination?.route ?: ""
    // Reached from the account screen: another account is being added
    val isAddingAccount = prevRoute.contains("AccountRoute")
    val loginViewModel: LoginViewModel = viewModel(factory = factory)
    LaunchedEffect(isAddingAccount) {
        // Because the effect is keyed on the mode, the fields are cleared once on entry rather
        // than on every recomposition, and a first sign-in keeps whatever the view model already
        // holds.
        if (isAddingAccount) {
            loginViewModel.updateUsername("")
            loginViewModel.updatePassword("")
        }
    }
    LoginScreen(
        model = loginViewModel,
        onLoginSuccess = {
            val target = if (isAddingAccount) HomeRoute else LoginRoute
            navController.navigate(LoadingRoute) {
                // When adding an account, a stack of Home, Account, Login becomes just Loading.
                // For a first sign-in only the Login entry itself is removed, so Login becomes
                // Loading.
                popUpTo(target) { inclusive = true }
            }
        },
        onBack = if (isAddingAccount) {
            { navController.popBackStack() }
        } else null
    )
}
