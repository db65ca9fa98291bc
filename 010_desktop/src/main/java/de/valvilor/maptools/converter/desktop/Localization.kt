/*
 * Consumers without a provided value get the English strings from the catalog.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppStrings: ProvidableCompositionLocal<AppStrings> =
    staticCompositionLocalOf { LocalizationCatalog.strings(AppLanguage.ENGLISH) }
