/*
 * Exposes the application context statically once onCreate runs; calling getContext earlier throws
 * UninitializedPropertyAccessException.
 */
package com.zenrano.alternativeradio

import android.app.Application
import android.content.Context

class MainApplication : Application() {

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  companion object {
    private lateinit var instance: MainApplication

    fun getContext(): Context = instance.applicationContext
  }
}
