package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The routes' serial names keep the pinned pattern of SeriesRoute: routes are matched by the class name they contain.

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.LoginRoute")
object LoginRoute

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.LoadingRoute")
object LoadingRoute

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.HomeRoute")
object HomeRoute

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.LiveRoute")
object LiveRoute

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.MoviesRoute")
object MoviesRoute

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.MovieDetailsRoute")
data class MovieDetailsRoute(val movieId: String)

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.FavoritesRoute")
object FavoritesRoute

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.FootballRoute")
object FootballRoute

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.AccountRoute")
object AccountRoute

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.FullscreenPlayerRoute")
object FullscreenPlayerRoute

/** The home cards and the dock's destinations. */
enum class HomeDestination { Live, Movies, Series, Football, Account }

/** The cinema dock shows on every route but the ones with no dock: before a route, login, loading and fullscreen. */
fun showCinemaNavigation(theme: String, route: String): Boolean =
    theme == "cinema" && route.isNotBlank() &&
        listOf("LoginRoute", "LoadingRoute", "FullscreenPlayerRoute").none { route.contains(it) }
