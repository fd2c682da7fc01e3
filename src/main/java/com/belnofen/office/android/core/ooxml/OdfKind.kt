/*
 * Declares an enum with exactly three constants: TEXT, SHEET, SLIDE.
 */
package com.belnofen.office.android.core.ooxml

enum class OdfKind { TEXT, SHEET, SLIDE }
