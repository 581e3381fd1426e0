/*
 * Names a TV and gives the host and port to reach it.
 */
package com.jalrotra.remote

data class TvDevice(val name: String, val host: String, val port: Int)
