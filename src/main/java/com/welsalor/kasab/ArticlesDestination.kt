/*
 * Shows the article list inside navigation. It gets an ArticleListViewModel backed by the graph's
 * articles API and passes a staff flag read from the client's access token through Roles. It maps
 * each screen callback onto a route or a back-stack pop on the NavHostController.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.articles.ArticleListViewModel
import com.welsalor.kasab.feature.articles.ArticlesScreen

class ArticlesDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // viewModel reuses the instance already held by the current ViewModelStoreOwner, so the
        // factory only builds a list model the first time.
        val listVm: ArticleListViewModel = viewModel(
            factory = vmFactory { ArticleListViewModel(graph.articlesApi) },
        )
        ArticlesScreen(
            vm = listVm,
            isStaff = Roles.isStaff(graph.client.accessToken),
            onOpenArticle = { id -> nav.navigate("article/$id") },
            onBack = { nav.popBackStack() },
            onProfile = { nav.navigate("profile") },
        )
    }
}
