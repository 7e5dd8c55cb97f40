package com.ixdalio.planmodulekotlin.activity

/** What the player needs to play one chapter; progress is in seconds. */
data class PlanVideo(
    val path: String,
    val title: String,
    val planId: String,
    val courseId: String,
    val chapterId: String,
    val keynoteJson: String,
    val progress: Int,
    val isFirst: Boolean
)
