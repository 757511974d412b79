/*
 * Turns a plain-text job description into Compose UI by splitting it into list, image, blank and
 * paragraph blocks, then styling links and image references inside each line. parseBlocks and
 * imageBlock decide the block structure, while inline and appendToken handle spans within a line.
 * Image references written as jobmedia ids are resolved to URLs by a caller-supplied loader. The
 * results are kept in a map shared by every RichText, so later renders can show cached URLs at
 * once.
 */
package com.welsalor.kasab.feature.jobs

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.ui.image.NetworkImage
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The only host allowedImageUrl accepts for direct image URLs.
 */
private const val IMAGE_HOST = "img.example"

/**
 * Rich-lite job description. The text is plain text or a markdown subset:
 * URL links, bullets, numbers, and `jobmedia:` image refs.
 */
private val TOKEN_RE =
    Regex("(!\\[[^\\]]*]\\(jobmedia:[0-9a-fA-F-]{36}\\)|!\\[[^\\]]*]\\(https?://[^)\\s]+\\)|\\[[^\\]]+]\\(https?://[^)\\s]+\\)|jobmedia:[0-9a-fA-F-]{36}|https?://[^\\s<>\"']+)")
private val IS_URL = Regex("^https?://")
/**
 * Requires an image extension at the very end, optionally followed by a query string, so
 * "/a.JPG?w=2" matches and "/a.png/x" does not.
 */
private val IMG_RE = Regex("\\.(png|jpe?g|webp|gif)(\\?.*)?$", RegexOption.IGNORE_CASE)
/**
 * Accepts any 36 characters of hex digits or dashes; dash positions are not checked, and group 1
 * is the bare id.
 */
private val JOBMEDIA_RE = Regex("jobmedia:([0-9a-fA-F-]{36})")
private val LINK_STYLES = TextLinkStyles(
    style = SpanStyle(color = primaryDark, textDecoration = TextDecoration.Underline),
)

/**
 * distinct keeps first-seen order, and that order feeds the produceState key in rememberMediaUrls.
 */
fun jobMediaIds(text: String): List<String> =
    JOBMEDIA_RE.findAll(text).map { it.groupValues[1] }.distinct().toList()

/**
 * The API is looked up once, when the loader is built. If the response repeats a mediaId,
 * associate keeps the last fullUrl.
 */
fun jobMediaLoader(context: Context): suspend (List<String>) -> Map<String, String> {
    val api = AppGraph.get(context).jobsApi
    return { ids ->
        withContext(Dispatchers.IO) {
            api.getMediaUrls(ids).associate { it.mediaId to it.fullUrl }
        }
    }
}

@Composable
fun RichText(
    text: String,
    modifier: Modifier = Modifier,
    loadMedia: (suspend (List<String>) -> Map<String, String>)? = null,
) {
    // ids and blocks are recomputed only when text changes. media starts empty, so jobmedia images
    // render nothing until their URLs arrive.
    val ids = remember(text) { jobMediaIds(text) }
    val media = rememberMediaUrls(ids, loadMedia)
    val blocks = remember(text) { parseBlocks(text) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { block ->
            when (block) {
                is Block.Items -> ItemsBlock(block)
                is Block.Image -> imageUrl(block.ref, media)?.let { url ->
                    NetworkImage(
                        url = url,
                        contentDescription = block.alt,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }
                is Block.Paragraph -> Text(
                    inline(block.raw),
                    color = textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Block.Blank -> Spacer(Modifier.height(2.dp))
            }
        }
    }
}

@Composable
private fun ItemsBlock(block: Block.Items) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Numbers are regenerated from position, so source lines "5. a" and "9. b" display as 1.
        // and 2.
        block.items.forEachIndexed { i, raw ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    if (block.ordered) "${i + 1}." else "•",
                    color = textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.width(20.dp),
                )
                Text(
                    inline(raw),
                    color = textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Process-wide and never cleared; entries persist across every RichText call.
 */
private val mediaCache = mutableMapOf<String, String>()

@Composable
private fun rememberMediaUrls(
    ids: List<String>,
    loader: (suspend (List<String>) -> Map<String, String>)?,
): Map<String, String> {
    // Joining the ids makes the effect restart whenever the set or order of ids changes, or the
    // loader instance changes.
    val key = ids.joinToString(",")
    val media by produceState<Map<String, String>>(emptyMap(), key, loader) {
        if (ids.isEmpty()) return@produceState
        // Cached URLs are published first, so they show before the network call finishes.
        val known = ids.mapNotNull { id -> mediaCache[id]?.let { id to it } }.toMap()
        if (known.isNotEmpty()) value = known
        val missing = ids.filterNot { mediaCache.containsKey(it) }
        if (missing.isEmpty() || loader == null) return@produceState
        // Any failure yields an empty map, which leaves the ids uncached. They are retried only
        // when key or loader changes.
        val got = runCatching { withContext(Dispatchers.IO) { loader(missing) } }.getOrDefault(emptyMap())
        if (got.isEmpty()) return@produceState
        mediaCache.putAll(got)
        // known plus got, rather than got alone, keeps the earlier cached entries visible.
        value = known + got
    }
    return media
}

/**
 * A jobmedia ref resolves only through the loaded map; any other ref must pass allowedImageUrl.
 */
private fun imageUrl(ref: String, media: Map<String, String>): String? {
    JOBMEDIA_RE.find(ref)?.let { return media[it.groupValues[1]] }
    return ref.takeIf { allowedImageUrl(it) }
}

/**
 * An unparsable URL makes runCatching return null, which never equals IMAGE_HOST, so the URL is
 * rejected.
 */
private fun allowedImageUrl(url: String): Boolean =
    url.startsWith("https://") &&
        runCatching { URI(url).host }.getOrNull() == IMAGE_HOST &&
        IMG_RE.containsMatchIn(url)

/**
 * When a markdown image's target is neither a jobmedia ref nor an allowed URL, the return inside
 * let exits with null. The caller then keeps the line as a paragraph.
 */
private fun imageBlock(line: String): Block.Image? {
    MD_IMG_RE.matchEntire(line)?.let { m ->
        val alt = m.groupValues[1].ifBlank { "Gambar" }
        return m.groupValues[2].takeIf {
            JOBMEDIA_RE.containsMatchIn(it) || allowedImageUrl(it)
        }?.let { Block.Image(alt, it) }
    }
    // A bare jobmedia ref becomes an image only if it is the whole trimmed line.
    JOBMEDIA_RE.matchEntire(line)?.let { return Block.Image("Gambar job", line) }
    if (IS_URL.containsMatchIn(line) && allowedImageUrl(line)) return Block.Image("Gambar job", line)
    return null
}

/**
 * Consecutive list lines of the same kind build one Items block, and a change of kind starts a new
 * one. For example, "- a\n- b\n1. c" gives Items(false,[a,b]) then Items(true,[c]). Markers are
 * matched on the untrimmed line, so "  - a" becomes a paragraph.
 */
private fun parseBlocks(text: String): List<Block> {
    val out = mutableListOf<Block>()
    var items = mutableListOf<String>()
    var ordered = false
    var inList = false

    // toList snapshots the items, and a fresh list is then started, so emitted blocks do not share
    // the mutable buffer.
    fun flush() {
        if (inList && items.isNotEmpty()) out += Block.Items(ordered, items.toList())
        items = mutableListOf()
        inList = false
    }

    text.split(Regex("\\r?\\n")).forEach { raw ->
        val bullet = BULLET_RE.matchEntire(raw)
        val number = NUMBERED_RE.matchEntire(raw)
        when {
            bullet != null -> {
                if (inList && ordered) flush()
                inList = true
                ordered = false
                items += bullet.groupValues[1]
            }
            number != null -> {
                if (inList && !ordered) flush()
                inList = true
                ordered = true
                items += number.groupValues[1]
            }
            else -> {
                flush()
                imageBlock(raw.trim())?.let { out += it; return@forEach }
                // Each blank line yields its own Blank; runs of blank lines are not collapsed.
                out += if (raw.isBlank()) Block.Blank else Block.Paragraph(raw)
            }
        }
    }
    // Emits a list that runs to the end of the text.
    flush()
    return out
}

private val MD_IMG_RE = Regex("^!\\[([^]]*)]\\((.*)\\)$")
private val MD_LINK_RE = Regex("^\\[([^]]+)]\\((https?://[^)\\s]+)\\)$")
/**
 * The marker needs at least one whitespace after it, so "-a" is a paragraph while "- " yields an
 * empty item.
 */
private val BULLET_RE = Regex("^[-*]\\s+(.*)$")
private val NUMBERED_RE = Regex("^\\d+\\.\\s+(.*)$")

private fun inline(text: String): AnnotatedString = buildAnnotatedString {
    var idx = 0
    TOKEN_RE.findAll(text).forEach { m ->
        append(text.substring(idx, m.range.first))
        appendToken(m.value)
        idx = m.range.last + 1
    }
    append(text.substring(idx))
}

private fun AnnotatedString.Builder.appendToken(token: String) {
    // Inline markdown images show only their alt text, with "Gambar job" when the alt is blank.
    MD_IMG_RE.matchEntire(token)?.let { append(it.groupValues[1].ifBlank { "Gambar job" }); return }
    MD_LINK_RE.matchEntire(token)?.let { m ->
        withLink(LinkAnnotation.Url(m.groupValues[2], LINK_STYLES)) { append(m.groupValues[1]) }
        return
    }
    // Image references that appear inside running text become a fixed label instead of a link.
    if (JOBMEDIA_RE.matchEntire(token) != null || allowedImageUrl(token)) {
        append("Gambar job")
        return
    }
    withLink(LinkAnnotation.Url(token, LINK_STYLES)) { append(token) }
}
