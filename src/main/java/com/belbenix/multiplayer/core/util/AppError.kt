package com.belbenix.multiplayer.core.util

import java.io.IOException
import retrofit2.HttpException

/** Failures the user is told about, each with its message. */
sealed class AppError(val userMessage: String) {
    data object NoInternet : AppError("Sem conexão com a internet. Verifique sua rede.")
    data object InvalidResponse : AppError("O servidor respondeu de forma inesperada. Tente novamente.")
    data object InvalidCredentials : AppError("Usuário ou senha inválidos.")
    data object AccountExpired : AppError("Acesso vencido. Fale com o suporte para renovar.")
    data object AccountDisabled : AppError("Conta desativada. Fale com o suporte.")
}

/** Network failures read as no connection, refused credentials as such, anything else as a bad response. */
fun Throwable.toAppError(): AppError = when {
    this is HttpException && (code() == 401 || code() == 403) -> AppError.InvalidCredentials
    this is IOException -> AppError.NoInternet
    else -> AppError.InvalidResponse
}
