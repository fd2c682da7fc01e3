package com.belnofen.office.android.core

/** 文档信息。 */
data class DocInfo(
    val name: String,
    val mime: String,
    val typeLabel: String,
    val sizeBytes: Long,
    val lastModified: Long,
    val createdAt: Long,
    val location: String,
    val readable: Boolean,
)
