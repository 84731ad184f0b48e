package com.belbenix.multiplayer.core.util

/**
 * State of a screen section. Refreshing keeps the previous data on screen while new data loads.
 */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Refreshing<T>(val data: T) : UiState<T>
    data object Empty : UiState<Nothing>
    data object Offline : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
