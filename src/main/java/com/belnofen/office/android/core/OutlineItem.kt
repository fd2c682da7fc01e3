package com.belnofen.office.android.core

/** A heading-like entry of a document outline. */
data class OutlineItem(val title: String, val anchor: String, val level: Int)
