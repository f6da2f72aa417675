package com.tencent.txcopyrightedmedia;

/** Stand-in for the licensed-music SDK's track of a fetched song. */
public interface ITXCMMusicTrack {
    void stop();

    void destroy();
}
