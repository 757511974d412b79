/*
 * Wires the article edit route to its form screen: it reads the article id from the back-stack
 * entry, gets or creates a form view model for that id, and hands the screen role flags from the
 * current access token plus navigation callbacks for saving, going back and opening the profile.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.articles.ArticleFormScreen
import com.welsalor.kasab.feature.articles.ArticleFormViewModel

/** The edit-article screen. On save it opens the article and pops the edit route. */
internal class ArticleFormComposable(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or key becomes an empty id rather than null, so the view model
        // always receives a non-null string.
        val articleId = entry.arguments?.getString("articleId").orEmpty()
        // viewModel() returns the instance already held for this back-stack entry, so the factory
        // only runs when none exists yet.
        val formVm: ArticleFormViewModel = viewModel(
            factory = vmFactory(
                remember(graph, articleId) {
                    {
                        // The manage flag is read once, when the view model is built, while the
                        // screen below re-reads both role flags on every recomposition.
                        ArticleFormViewModel(
                            graph.articlesApi, articleId,
                            Roles.canManage(graph.client.accessToken),
                        )
                    }
                },
            ),
        )
        ArticleFormScreen(
            vm = formVm,
            canManageCategories = Roles.canManage(graph.client.accessToken),
            isStaff = Roles.isStaff(graph.client.accessToken),
            onSaved = remember(nav) {
                { id -> nav.navigate("article/$id") { popUpTo("article-ubah/{articleId}") { inclusive = true } } }
            },
            onBack = remember(nav) { { nav.popBackStack(); Unit } },
            onProfile = remember(nav) { { nav.navigate("profile") } },
        )
    }
}
