package com.tencent.txcopyrightedmedia;

/** Stand-in for the licensed-music SDK's fetch settings; toString tells them apart. */
public class TXCMMusicExtParams {
    private String bitrateDefinition = "";
    private int clipType;

    public void setBitrateDefinition(String bitrateDefinition) {
        this.bitrateDefinition = bitrateDefinition;
    }

    public void setClipType(int clipType) {
        this.clipType = clipType;
    }

    @Override
    public String toString() {
        return "{\"bitrateDefinition\":\"" + bitrateDefinition + "\",\"clipType\":" + clipType + "}";
    }
}
