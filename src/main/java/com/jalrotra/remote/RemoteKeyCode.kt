package com.jalrotra.remote

/** An Android key code as sent in KeyInject field 1 (see [RemoteKeys]). */
data class RemoteKeyCode(val wire: Int)
