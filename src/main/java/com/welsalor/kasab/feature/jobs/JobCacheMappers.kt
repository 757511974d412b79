package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.AssignmentCacheEntity
import com.welsalor.kasab.core.cache.JobCacheEntity

/**
 * Rows are keyed by the given userId, so the same job id can be stored once per user. The stamp
 * becomes syncedAt. myDueAt and createdBy are not written.
 */
fun JobItem.toCache(userId: String, stamp: Long): JobCacheEntity =
    JobCacheEntity(
        userId = userId,
        id = id,
        title = title,
        description = description,
        status = status,
        quota = quota,
        takenCount = takenCount,
        releasedCount = releasedCount,
        pointsValue = pointsValue,
        workDurationMinutes = workDurationMinutes,
        categoryName = categoryName,
        clientName = clientName,
        claimMode = claimMode,
        evidenceRequired = evidenceRequired,
        locationText = locationText,
        hardDeadlineAt = hardDeadlineAt,
        publishedAt = publishedAt,
        recipientCount = recipientCount,
        canTake = canTake,
        takeReason = takeReason,
        myAssignmentId = myAssignmentId,
        myAssignmentStatus = myAssignmentStatus,
        myStartedAt = myStartedAt,
        myWorkDueAt = myWorkDueAt,
        myWorkDurationMinutes = myWorkDurationMinutes,
        durationMinMinutes = durationMinMinutes,
        durationMaxMinutes = durationMaxMinutes,
        submitGraceMinutes = submitGraceMinutes,
        version = version,
        syncedAt = stamp,
        displayTitle = displayTitle,
    )

/**
 * This reverses toCache, but userId and syncedAt are dropped. myDueAt and createdBy are
 * not cached, so a job read back here always has both empty, even if they held values when it was
 * saved.
 */
fun JobCacheEntity.toItem(): JobItem =
    JobItem(
        id = id,
        title = title,
        description = description,
        status = status,
        quota = quota,
        takenCount = takenCount,
        releasedCount = releasedCount,
        pointsValue = pointsValue,
        workDurationMinutes = workDurationMinutes,
        categoryName = categoryName,
        clientName = clientName,
        claimMode = claimMode,
        evidenceRequired = evidenceRequired,
        locationText = locationText,
        hardDeadlineAt = hardDeadlineAt,
        publishedAt = publishedAt,
        recipientCount = recipientCount,
        canTake = canTake,
        takeReason = takeReason,
        myAssignmentId = myAssignmentId,
        myAssignmentStatus = myAssignmentStatus,
        myDueAt = "",
        myStartedAt = myStartedAt,
        myWorkDueAt = myWorkDueAt,
        myWorkDurationMinutes = myWorkDurationMinutes,
        durationMinMinutes = durationMinMinutes,
        durationMaxMinutes = durationMaxMinutes,
        submitGraceMinutes = submitGraceMinutes,
        version = version,
        createdBy = "",
        displayTitle = displayTitle,
    )

/**
 * Stores the assignment under the given userId, with syncedAt set to the stamp.
 */
fun AssignmentItem.toCache(userId: String, stamp: Long): AssignmentCacheEntity =
    AssignmentCacheEntity(
        id = id,
        userId = userId,
        jobId = jobId,
        status = status,
        jobTitle = jobTitle,
        jobDisplayTitle = jobDisplayTitle,
        jobStatus = jobStatus,
        dueAt = dueAt,
        revisionDueAt = revisionDueAt,
        pointsSnapshot = pointsSnapshot,
        jobPointsValue = jobPointsValue,
        startedAt = startedAt,
        workDueAt = workDueAt,
        workDurationMinutes = workDurationMinutes,
        syncedAt = stamp,
    )

/**
 * Drops userId and syncedAt. Every other cached field comes back unchanged.
 */
fun AssignmentCacheEntity.toItem(): AssignmentItem =
    AssignmentItem(
        id = id,
        jobId = jobId,
        status = status,
        jobTitle = jobTitle,
        jobStatus = jobStatus,
        dueAt = dueAt,
        revisionDueAt = revisionDueAt,
        pointsSnapshot = pointsSnapshot,
        jobPointsValue = jobPointsValue,
        startedAt = startedAt,
        workDueAt = workDueAt,
        workDurationMinutes = workDurationMinutes,
        jobDisplayTitle = jobDisplayTitle,
    )
