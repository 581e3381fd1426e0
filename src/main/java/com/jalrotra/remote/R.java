package com.jalrotra.remote;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int back = 0x7f080051;
        public static int input = 0x7f0800cf;
        public static int connect = 0x7f08006f;
        public static int options = 0x7f08013d;
        public static int voice = 0x7f0801d8;
        public static int up = 0x7f0801ce;
        public static int left = 0x7f0800da;
        public static int playPause = 0x7f08014c;
        public static int right = 0x7f08015c;
        public static int down = 0x7f080090;
        public static int channelDown = 0x7f080062;
        public static int channelUp = 0x7f080063;
        public static int home = 0x7f0800c4;
        public static int guide = 0x7f0800c0;
        public static int launchSettings = 0x7f0800d8;
        public static int volumeUp = 0x7f0801da;
        public static int power = 0x7f08014f;
        public static int currentTime = 0x7f080079;
        public static int fastForward = 0x7f0800a9;
        public static int mute = 0x7f08011d;
        public static int volumeDown = 0x7f0801d9;
        public static int rewind = 0x7f08015b;
        public static int keyboard = 0x7f0800d6;
        public static int info = 0x7f0800ce;
        public static int ok = 0x7f08012d;
        public static int promo = 0x7f080153;
        public static int promoTitle = 0x7f080155;
        public static int promoText = 0x7f080154;
        public static int deviceName = 0x7f080088;
        public static int status = 0x7f080195;
        public static int connectionDot = 0x7f080070;
        private id() {}
    }

    public static final class style {
        public static int Theme_JalroTraRemote = 0x7f0f0274;
        private style() {}
    }

    public static final class drawable {
        public static int dpad_detail = 0x7f070088;
        public static int connect_bar = 0x7f070082;
        public static int premium_power_blue = 0x7f0700e6;
        public static int mountain_background_premium = 0x7f0700b1;
        public static int premium_power_red = 0x7f0700e7;
        public static int chrome_dpad = 0x7f070081;
        public static int press_key = 0x7f0700e9;
        public static int press_clear = 0x7f0700e8;
        public static int premium_key = 0x7f0700e5;
        public static int promo_glass = 0x7f0700ea;
        private drawable() {}
    }
}
