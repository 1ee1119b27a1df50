package com.telraren.dramax.flutter

/**
 * flutter 发起的网络请求，展厅仓管 他的参数
 */
data class HttpDelegateRequestOptions(
    val apiTimeout: Int?/*连接超时*/,
    val path: String,
    val method: String,
    val queryParameters: Map<String, Any>?/*数据属于URL的?这，通过这个字段进行包装*/,
    val data: String?/*把 data 数据包装成Json*/,
    val streamId: String?/*请求的id*/,
    val cacheControl: HttpDelegateCacheControl?
)
