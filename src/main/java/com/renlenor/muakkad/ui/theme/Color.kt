/*
 * Named colors that the light color scheme draws on for most roles; the dark scheme uses only the
 * lime.
 */
package com.renlenor.muakkad.ui.theme

import androidx.compose.ui.graphics.Color

val MuakkadGreen = Color(0xFF087F6D)
val MuakkadDark = Color(0xFF132A27)
val MuakkadMint = Color(0xFFD7EFE6)
val MuakkadLime = Color(0xFFC9E873)
val MuakkadCream = Color(0xFFF4F2E9)
val MuakkadPaper = Color(0xFFFFFDF7)
val MuakkadDanger = Color(0xFFB42318)
