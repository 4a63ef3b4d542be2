package com.kymjs.okhttp;

public final class R
{
    private R() {}

    public static final class string
    {

        public static final int okhttp_app_name = 2131361827;
        public static final int rxvolley_app_name = 2131361830;

        private string() {}
    }

}
