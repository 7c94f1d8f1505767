package com.dranoto.pcspeaker

/** The screens MainActivity switches between. */
sealed class Screen {
    object Help : Screen()
    object Input : Screen()
    data class WebView(val url: String) : Screen()
    data class Error(val message: String) : Screen()
}
