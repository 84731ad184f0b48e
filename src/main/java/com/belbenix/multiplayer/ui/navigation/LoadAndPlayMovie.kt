/*
 * Fetches the details of the poster's movie and hands them to playMovie with the resume callback.
 * If the fetch throws, a long Toast asks the user to try again.
 */
package com.belbenix.multiplayer.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.home.HomePoster

import kotlin.Pair

suspend fun loadAndPlayMovie(
    container: AppContainer,
    poster: HomePoster,
    navController: NavHostController,
    askResume: (PlaybackRequest, Pair<String, String>) -> Unit,
    context: Context,
) {
    val result = runCatching {
        container.catalogRepository.getMovieDetails(poster.id)
    }
    // Only the fetch is inside runCatching, so an exception thrown by playMovie propagates and
    // never shows the Toast.
    result.onSuccess { movie -> playMovie(container, movie, navController, askResume) }
    if (result.exceptionOrNull() != null) {
        Toast.makeText(context, "Não foi possível abrir este conteúdo. Tente novamente.", Toast.LENGTH_LONG).show()
    }
}
