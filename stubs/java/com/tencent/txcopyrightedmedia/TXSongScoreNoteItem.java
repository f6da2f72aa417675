package com.tencent.txcopyrightedmedia;

/** Stand-in for the licensed-music SDK's note of a song. */
public class TXSongScoreNoteItem {
    public int startTime;
    public int endTime;
    public int duration;
    public int noteHeight;
}
