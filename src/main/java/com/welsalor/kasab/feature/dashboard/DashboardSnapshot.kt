package com.welsalor.kasab.feature.dashboard

import com.welsalor.kasab.feature.articles.ArticleSummary

/** Hasil muat data dashboard. */
data class DashboardSnapshot(
    val availableJobs: Int,
    val myWorking: Int,
    val myDone: Int,
    val myPoints: Long,
    val unread: Int,
    val reviewQueue: Int,
    val pendingMembers: Int,
    val staffClosed: Int,
    val totalPoints: Long,
    val sosmedEmpty: Boolean?,
    val sosmedMissing: List<String>?,
    val latestArticle: ArticleSummary?,
    val articleTotal: Int?,
    val userInitial: String?,
)
