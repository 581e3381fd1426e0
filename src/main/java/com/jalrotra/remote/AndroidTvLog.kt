package com.jalrotra.remote

import android.util.Log

/** Log helpers for the TV protocol code, all under one tag. */
private const val TAG = "AndroidTv"

fun logI(msg: String) { Log.i(TAG, msg) }

fun logD(msg: String) { Log.d(TAG, msg) }

fun logW(msg: String) { Log.w(TAG, msg) }

fun logE(msg: String, t: Throwable? = null) { Log.e(TAG, msg, t) }
