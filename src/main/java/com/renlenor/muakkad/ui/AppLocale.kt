/*
 * The two interface languages the UI can switch between.
 */
package com.renlenor.muakkad.ui

enum class AppLocale { Arabic, English }
