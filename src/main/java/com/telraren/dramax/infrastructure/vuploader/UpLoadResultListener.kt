/*
 * Receives the outcome of a log upload.
 */
package com.telraren.dramax.infrastructure.vuploader

/**
 * @OpenDesc 日志上传结果监听器
 */
interface UpLoadResultListener {
    fun success()
    /**
     * UpLogSdk passes -1 for its own errors, or the HTTP status code and message when the server
     * rejects the upload.
     */
    fun fail(code: Int, msg: String)
}
