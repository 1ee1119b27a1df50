/*
 * Declares the Retrofit endpoints for the home screen: app config, featured category content, tag
 * categories, banners, the home feed, related-feed pages, feed and click reporting, the user ad
 * type and popup clicks. Every call is a suspend function returning a Retrofit Response, so HTTP
 * errors come back as values; except for banners, the body is wrapped in one of the VNetBeanBase
 * envelope variants. Paths that start with "/" resolve from the host root, and the others are
 * appended to the base URL's path. Retrofit leaves out nullable query parameters that are null,
 * while a null path value makes the call throw.
 */
package com.telraren.dramax.biz.main.api

import com.telraren.dramax.biz.main.bean.AppConfig
import com.telraren.dramax.biz.main.bean.BannerBean
import com.telraren.dramax.biz.main.bean.ClickReportBean
import com.telraren.dramax.biz.main.bean.FeedBean
import com.telraren.dramax.biz.main.bean.ReportBean
import com.telraren.dramax.biz.main.bean.UserIp
import com.telraren.dramax.infrastructure.vnet.VNetBeanBase
import com.telraren.dramax.infrastructure.vnet.VNetBeanBaseV2
import com.telraren.dramax.infrastructure.vnet.VNetBeanBaseV3
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface HomeApi {
    @GET("/rest/v1/app/config")
    suspend fun getAppConfig(): Response<VNetBeanBaseV2<AppConfig>>


    /**
     * A null typeId fails at call time because Retrofit rejects null path values; offset and limit
     * are dropped from the URL when null.
     */
    @GET("p/rest/v1/featured/{typeId}")
    @Headers("maxAgeResponse:2147483647", "Cache-Control:no-cache")
    suspend fun getCategoryContent(
        @Path("typeId") typeId: String?,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?
    ):Response<VNetBeanBaseV3<List<FeedBean>>>

    @GET("rest/v2/interaction/tag-recommend/featured")
    @Headers("maxAgeResponse:2147483647", "Cache-Control:no-cache")
    suspend fun getSelectionCategories(): Response<VNetBeanBaseV3<Any>>


    @GET("/v/api/v3/vchat/recommend/banners/bannerList")
    @Headers("maxAgeResponse:2147483647", "Cache-Control:no-cache")
    suspend fun getBannerList(): Response<BannerBean>


    /**
     * A null cursor omits the parameter, which requests the list without a position.
     */
    @GET("/rest/v1/rec/related/feed/{feedId}")
    suspend fun getRecommendFeedList(
        @Path("feedId") feedId: String,
        @Query("cursor") cursor: String?
    ): Response<VNetBeanBaseV2<List<FeedBean>>>

    /**
     * This feed pages by page number and size, unlike the cursor-based related feeds.
     */
    @GET("/rest/v3/recommend/content/web/homepage/feed/list")
    @Headers("maxAgeResponse:2147483647", "Cache-Control:no-cache")
    suspend fun getHomeFeedList(
        @Query("pageNum") pageNum: Int?,
        @Query("pageSize") pageSize: Int?
    ): Response<VNetBeanBaseV3<List<FeedBean>>>

    @GET("/rest/v1/rec/related-page/personal/feed")
    suspend fun getPersonalRelatedFeed(
        @Query("cursor") cursor: String?
    ): Response<VNetBeanBaseV2<List<FeedBean>>>

    @GET("/rest/v1/rec/related-page/publish/feed/{feedId}")
    suspend fun getPublishRelatedFeed(
        @Path("feedId") feedId: String,
        @Query("cursor") cursor: String?
    ): Response<VNetBeanBaseV2<List<FeedBean>>>

    @GET("/rest/v1/rec/related-page/follow/feed")
    suspend fun getFollowRelatedFeed(
        @Query("cursor") cursor: String?
    ): Response<VNetBeanBaseV2<List<FeedBean>>>

    /**
     * The cursor is part of the path, so passing null throws instead of sending a request.
     */
    @PUT("/rest/v1/rec/report/cursor/{cursor}")
    suspend fun reportFeedInfo(
        @Path("cursor") cursor: String?,
        @Body body: ReportBean
    ): Response<VNetBeanBase<Void>>

    /**
     * 点击上报接口
     * @param body 包含点击事件信息的Bean对象
     */
    @PUT("/rest/v1/rec/report/action/click")
    suspend fun actionClick(
        @Body body: ClickReportBean
    ): Response<VNetBeanBase<Void>>

    @GET("/rest/v1/user/ad/type")
    suspend fun getUserIp(): Response<VNetBeanBaseV2<UserIp>>

    /**
     * The popup id travels as a query parameter even though the method is POST.
     */
    @POST("/rest/v1/app/popup/click")
    suspend fun popupClick(
        @Query("id") id: String
    ): Response<VNetBeanBase<Void>>
}
