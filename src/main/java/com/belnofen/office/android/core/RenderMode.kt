/*
 * Layouts for preview content; SCROLL is PreviewContent's default.
 */
package com.belnofen.office.android.core

enum class RenderMode { SCROLL, PAGED, SLIDES, SHEETS }
