/*
 * Holds one recent document: its URI string, display name and open time.
 */
package com.belnofen.office.android

data class RecentEntry(val uri: String, val name: String, val openedAt: Long)
