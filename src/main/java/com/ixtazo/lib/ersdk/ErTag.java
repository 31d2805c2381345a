package com.ixtazo.lib.ersdk;

// The JSON object the JS SDK is initialised with
public class ErTag {
    private final String tag;
    private boolean debug;
    private String debugStreamURL;

    public ErTag(String tag) {
        this.tag = tag;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugStreamURL(String debugStreamURL) {
        this.debugStreamURL = debugStreamURL;
    }
}
