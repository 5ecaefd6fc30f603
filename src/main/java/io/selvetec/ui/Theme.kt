/*
 * Supplies the app's Material 3 theme: a colour scheme chosen from the system's dark setting, and
 * one typography built once when the file loads.
 */
package io.selvetec.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * One font resource shared by every text style below.
 */
private val inter = FontFamily(Font(R.font.inter))

/** Material's type scale, set in Inter. */
private val type = Typography().run {
    // Copies each of the default Typography's 15 styles with only the font family changed, so
    // sizes and weights stay Material's. They are passed by position in the constructor's order.
    Typography(
        displayLarge.copy(fontFamily = inter), displayMedium.copy(fontFamily = inter), displaySmall.copy(fontFamily = inter),
        headlineLarge.copy(fontFamily = inter), headlineMedium.copy(fontFamily = inter), headlineSmall.copy(fontFamily = inter),
        titleLarge.copy(fontFamily = inter), titleMedium.copy(fontFamily = inter), titleSmall.copy(fontFamily = inter),
        bodyLarge.copy(fontFamily = inter), bodyMedium.copy(fontFamily = inter), bodySmall.copy(fontFamily = inter),
        labelLarge.copy(fontFamily = inter), labelMedium.copy(fontFamily = inter), labelSmall.copy(fontFamily = inter),
    )
}

/** Light or dark with the system. */
@Composable
fun SelvetecTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of system setting picks the
    // other default scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        typography = type,
        content = content,
    )
}
