/*
 * Retrofit interface that fetches a user's simple info, with the app UUID in the path and the
 * token as a query parameter; ApiClient creates its implementation.
 */
package com.zendetor.network

import com.zendetor.base.model.SecurityAccountResp
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface UserInfoApi {
    @GET("/apps/{projectAppUuid}/user-simple-info")
    suspend fun fetchUserSimpleInfo(
        @Path("projectAppUuid") projectAppUuid: String,
        @Query("token") token: String
    ): SecurityAccountResp;
}
