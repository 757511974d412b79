package com.welsalor.kasab.feature.jobs

/**
 * Block-level elements of a step body: plain paragraph, ordered or
 * unordered list, blank line and image.
 */
internal sealed class Block {
    data class Paragraph(val raw: String) : Block()
    data class Items(val ordered: Boolean, val items: List<String>) : Block()
    /**
     * A data object, so every blank line shares one instance.
     */
    data object Blank : Block()
    data class Image(val alt: String, val ref: String) : Block()
}
