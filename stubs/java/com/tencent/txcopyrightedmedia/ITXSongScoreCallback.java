package com.tencent.txcopyrightedmedia;

/** Stand-in for the licensed-music SDK's scoring callback. */
public interface ITXSongScoreCallback {
    void onMIDISCoreUpdate(int currentScore, int totalScore, int curIndex);

    void onMIDIGroveAndHint(boolean isMark, float hintValue, float timeValue, int pitch);

    void onMIDIScoreFinish(int[] perScore, int runningScore);

    void onMIDIScorePrepared();

    void onMIDIScoreError(int errCode, String errMsg);
}
