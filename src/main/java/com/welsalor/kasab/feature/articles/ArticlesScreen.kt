/*
 * Renders the searchable, pull-to-refresh article list and the card drawn for each article.
 * ArticlesScreen collects the view model's state, asks it to load once on entry, and sends
 * searches, refreshes, retries and load-more requests back to it. That state then decides which of
 * the loading, error, empty, list and load-more parts appear. ArticleCard turns a cover media id
 * into an image URL through a suspend loader built once per context, and draws either a
 * highlighted layout or the plain list layout.
 */
package com.welsalor.kasab.feature.articles

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.LoadMore
import com.welsalor.kasab.ui.components.NewBadge
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.components.StatusTone
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.image.NetworkImage
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.primaryContainer
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.border
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

/**
 * Staff and non-staff users see the same list; isStaff only changes the header, the texts and
 * whether unpublished status badges appear on cards. Typing in the field changes only the local
 * query; the view model receives it only when the search key is pressed or the field is cleared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticlesScreen(
    vm: ArticleListViewModel,
    isStaff: Boolean,
    onOpenArticle: (String) -> Unit,
    onBack: () -> Unit,
    onProfile: () -> Unit,
) {
    // Every new state emitted by the view model recomposes the screen, so the loading, refreshing,
    // error, items and nextToken fields below always reflect its latest value.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // Keyed on the context, so the same loader instance is passed to every card until the context
    // changes.
    val coverLoader = remember(context) { articleCoverLoader(context) }
    // Saveable, so the typed text survives configuration changes even though the view model has
    // not necessarily received it.
    var query by rememberSaveable { mutableStateOf("") }

    // The Unit key runs this only once while the screen stays in the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The query is handed to the view model before the refresh is requested, so both steps always
    // run together and in this order.
    fun search() {
        vm.setQuery(query)
        vm.refresh()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AppHeader(onProfile = onProfile, onBack = onBack, staff = isStaff)
        ScreenTitle(
            title = "Artikel",
            subtitle = if (isStaff) "Tulis dan kelola bacaan anggota" else "Bacaan dan informasi terbaru",
            staff = isStaff,
        )
        // The pull indicator follows state.refreshing, while the first load is shown by
        // LoadingState below; the two flags drive separate visuals.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(Modifier.fillMaxSize()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth()
                        .padding(Spacing.lg),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    placeholder = { Text("Cari artikel atau kata kunci") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            // The clear button appears only while the field holds text, and it
                            // resets the local text and the view model's query before refreshing,
                            // the same order as search().
                            IconButton(
                                onClick = {
                                    query = ""
                                    vm.setQuery("")
                                    vm.refresh()
                                },
                            ) {
                                Icon(Icons.Default.Close, contentDescription = "Bersihkan pencarian")
                            }
                        }
                    },
                )
                // While loading, the whole list, including any error banner and load-more row, is
                // replaced by the loading view; the search field stays visible.
                if (state.loading) {
                    LoadingState()
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = Spacing.lg,
                            top = Spacing.md,
                            end = Spacing.lg,
                            bottom = Spacing.lg,
                        ),
                        verticalArrangement = Arrangement.spacedBy(Spacing.md),
                    ) {
                        // The error banner sits above the items, so a failed refresh or page load
                        // still leaves the already loaded articles visible beneath it.
                        if (state.error.isNotEmpty()) {
                            item { ErrorBanner(state.error, onRetry = { vm.refresh() }) }
                        }
                        // The empty message is shown only when there are no items and no error, so
                        // an empty list caused by a failure shows just the banner.
                        if (state.items.isEmpty() && state.error.isEmpty()) {
                            item {
                                EmptyState(
                                    title = "Belum ada artikel",
                                    message = if (isStaff) "Tulis artikel pertama dari menu publikasi" else "Artikel terbaru akan muncul di sini",
                                )
                            }
                        }
                        // Using the article id as the key keeps each card's state, including its
                        // loaded cover, attached to the same article when the list changes.
                        items(state.items, key = { it.id }) { item ->
                            ArticleCard(
                                article = item,
                                isStaff = isStaff,
                                coverLoader = coverLoader,
                                onClick = { onOpenArticle(item.id) },
                            )
                        }
                        // A non-empty token means another page exists; state.loadingMore only
                        // changes how the row looks, it does not hide it.
                        if (state.nextToken.isNotEmpty()) {
                            item { LoadMore(state.loadingMore, onClick = { vm.loadMore() }) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * ArticlesScreen calls this without highlighted, so that list always uses the plain layout. The
 * producer restarts when the cover id or highlighted changes, but coverLoader is not a key, so a
 * new loader alone does not reload. Because produceState keeps its value across restarts, a
 * changed cover id keeps showing the previous image until the loader returns.
 */
@Composable
fun ArticleCard(
    article: ArticleSummary,
    isStaff: Boolean,
    coverLoader: suspend (String) -> String?,
    onClick: () -> Unit,
    highlighted: Boolean = false,
) {
    // Highlighted cards never show a cover image.
    val cover by produceState<String?>(
        initialValue = null,
        article.coverMediaId,
        highlighted,
    ) {
        // An empty cover id or a null result from the loader leaves the value null, and then no
        // image is drawn.
        value = if (!highlighted && article.coverMediaId.isNotEmpty()) {
            coverLoader(article.coverMediaId)
        } else {
            null
        }
    }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = if (highlighted) primaryContainer else MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(
            1.dp,
            if (highlighted) primaryDark else border,
        ),
    ) {
        // The image is placed directly inside the Card, above either layout, cropped to the full
        // width and a fixed height of 150.dp.
        cover?.let {
            NetworkImage(
                url = it,
                contentDescription = article.title,
                modifier = Modifier.fillMaxWidth().height(150.dp),
                contentScale = ContentScale.Crop,
            )
        }
        // The highlighted layout never shows a status badge or a date, so isStaff has no effect
        // here; it shows a badge, the category, the title, the excerpt and a fixed label.
        if (highlighted) {
            Column(
                modifier = Modifier.padding(start = 13.dp, top = 11.dp, end = 13.dp, bottom = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NewBadge()
                    if (article.categoryName.isNotBlank()) {
                        // Padding on an empty Spacer sets its width: 3.dp on each side gives a
                        // 6.dp gap between the badge and the category.
                        Spacer(Modifier.padding(horizontal = 3.dp))
                        Text(
                            article.categoryName,
                            color = textMuted,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    article.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (article.excerpt.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        article.excerpt,
                        style = MaterialTheme.typography.bodySmall,
                        color = textMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(7.dp))
                Text(
                    "Artikel terbit",
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                )
            }
        } else {
            // The plain layout shows the title, an optional status badge for staff, the excerpt
            // and a line of category and date.
            Column(modifier = Modifier.padding(Spacing.lg)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the title take the space left after the badge, so a long
                    // title wraps to two lines and ends with an ellipsis instead of pushing the
                    // badge out of view.
                    Text(
                        article.title,
                        style = MaterialTheme.typography.titleMedium,
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only staff see the badge, and only when the status string is not exactly
                    // "published"; any other value, including an empty one, gets a label and tone
                    // from the status helpers.
                    if (isStaff && article.status != "published") {
                        Spacer(Modifier.padding(horizontal = 4.dp))
                        StatusBadge(
                            ArticleStatus.label(article.status),
                            StatusTone.articleTone(article.status),
                        )
                    }
                }
                if (article.excerpt.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        article.excerpt,
                        style = MaterialTheme.typography.bodySmall,
                        color = textMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Each missing part is dropped: a blank category is left out, and so is a date
                // that Dates.format renders as "-". With both present the line reads "category /
                // date"; with only one, that part is shown alone with no separator.
                Spacer(Modifier.height(Spacing.sm))
                // Category and date, falling back to the update date when unpublished.
                val meta = listOfNotNull(
                    article.categoryName.takeIf { it.isNotBlank() },
                    Dates.format(article.publishedAt.ifEmpty { article.updatedAt })
                        .takeIf { it != "-" },
                ).joinToString(" / ")
                // When both parts are dropped, meta is empty and the row is skipped, so no blank
                // line of text is drawn.
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted,
                    )
                }
            }
        }
    }
}
