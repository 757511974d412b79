/*
 * Binds the article detail route to its screen: it reads the article id from the back stack entry,
 * gets that entry's view model for the id, and passes a staff flag taken from the current access
 * token along with navigation callbacks.
 */
package com.welsalor.kasab

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.articles.ArticleDetailScreen
import com.welsalor.kasab.feature.articles.ArticleDetailViewModel

/** The article detail route (`article/{articleId}`); editing opens `article-ubah/{articleId}`. */
@Composable
fun ArticleScreen(entry: NavBackStackEntry, graph: AppGraph, nav: NavHostController) {
    // A missing argument or a missing bundle gives an empty id, never null.
    val articleId = entry.arguments?.getString("articleId").orEmpty()
    val vm: ArticleDetailViewModel = viewModel(
        factory = vmFactory { ArticleDetailViewModel(graph.articlesApi, articleId) },
    )
    // The staff flag is read again from the token on each recomposition.
    ArticleDetailScreen(
        vm = vm,
        isStaff = Roles.isStaff(graph.client.accessToken),
        onEdit = { id -> nav.navigate("article-ubah/$id") },
        onBack = { nav.popBackStack() },
        onProfile = { nav.navigate("profile") },
    )
}
