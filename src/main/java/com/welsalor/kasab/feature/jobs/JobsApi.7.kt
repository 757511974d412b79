package com.welsalor.kasab.feature.jobs

import org.json.JSONObject

// Review and job lifecycle calls. Each posts its request through authed() and then drops
// the cached "my" lists so they are reloaded.
// Members used here, declared elsewhere in this class:
//   private suspend fun dropMyLists()
//   suspend fun authed(path: String, body: JSONObject, extra: Map<String, String>? = null): Any?
object JobsApi {

    /**
     * dropMyLists() runs only after authed() returns, so a reload sees the new state. If authed()
     * throws, the drop is skipped and the cached lists stay as they were. The same holds for every
     * call below.
     */
    suspend fun requestRevision(assignmentId: String, note: String, hours: Int) {
        authed("/membership.v1.ReviewService/RequestRevision",
            JSONObject().put("assignmentId", assignmentId).put("note", note).put("hours", hours))
        dropMyLists()
    }
    suspend fun rejectReport(assignmentId: String, note: String) {
        authed("/membership.v1.ReviewService/RejectReport",
            JSONObject().put("assignmentId", assignmentId).put("note", note))
        dropMyLists()
    }
    suspend fun publishJob(id: String) {
        authed("/membership.v1.JobService/PublishJob", JSONObject().put("id", id)); dropMyLists()
    }
    suspend fun submitForApproval(id: String) {
        authed("/membership.v1.JobService/SubmitForApproval", JSONObject().put("id", id)); dropMyLists()
    }
    /**
     * quota and pointsValue are sent as JSON numbers with no range check here.
     */
    suspend fun approveJob(id: String, quota: Int, pointsValue: Int) {
        authed("/membership.v1.JobService/ApproveJob",
            JSONObject().put("id", id).put("quota", quota).put("pointsValue", pointsValue)); dropMyLists()
    }
    suspend fun requestJobRevision(id: String, note: String) {
        authed("/membership.v1.JobService/RequestJobRevision", JSONObject().put("id", id).put("note", note)); dropMyLists()
    }
    suspend fun rejectJob(id: String, reason: String) {
        authed("/membership.v1.JobService/RejectJob", JSONObject().put("id", id).put("reason", reason)); dropMyLists()
    }
}
