package com.jalrotra.remote

/** Standard Android key codes used as commands to the TV. */
object RemoteKeys {
    /**
     * Values match the android.view.KeyEvent KEYCODE_* numbers, so editing one sends a different
     * key.
     */
    const val DPAD_UP = 19
    const val DPAD_DOWN = 20
    const val DPAD_LEFT = 21
    const val DPAD_RIGHT = 22
    const val DPAD_CENTER = 23
    const val HOME = 3
    const val BACK = 4
    const val POWER = 26
    const val VOLUME_UP = 24
    const val VOLUME_DOWN = 25
    const val VOLUME_MUTE = 164
    const val MEDIA_PLAY_PAUSE = 85
    const val TV_POWER = 177
    const val TV_INPUT = 178
    const val VOICE_ASSIST = 231
}
