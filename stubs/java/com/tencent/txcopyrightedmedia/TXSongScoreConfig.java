package com.tencent.txcopyrightedmedia;

/** Stand-in for the licensed-music SDK's scoring settings. */
public class TXSongScoreConfig {
    public int sampleRate;
    public int channel;
    public String lyricFilePath;
    public String noteFilePath;
}
