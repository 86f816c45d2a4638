/*
 * Shared Retrofit client for the transfer API, with every call going through one OkHttp client;
 * bearer builds the auth header from the current session token.
 */
package com.alnovik.transfer.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 轻量 HTTP 单例：复用连接池。
 */
object Net {
  /**
   * Connecting gives up after 5 seconds and reading after 20, and logging is set to NONE.
   */
  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
    .build()

  val api: ApiService = Retrofit.Builder()
    .baseUrl(System.getProperty("gx.api.base", "https://transfer-api.example/"))
    .client(client)
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(ApiService::class.java)

  /**
   * With no token this yields "Bearer " with an empty value.
   */
  fun bearer(): String = "Bearer ${SessionManager.token().orEmpty()}"
}
