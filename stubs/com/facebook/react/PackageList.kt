/*
 * Stand-in for the autolinked PackageList that the React Native build generates. Without the JS
 * project nothing is autolinked, so the list starts empty.
 */
package com.facebook.react

import android.app.Application

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
