package com.tencent.txcopyrightedmedia;

/** Stand-in for the licensed-music SDK's song scoring. */
public interface ITXSongScore {
    void process(byte[] data, int length, long timeMs);

    void setSongScoreCallback(ITXSongScoreCallback callback);

    void prepare();

    void finish();

    void destroy();

    int calculateTotalScore();

    TXSongScoreNoteItem[] getAllGrove();
}
