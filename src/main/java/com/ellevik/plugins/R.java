package com.ellevik.plugins;

public final class R {
    private R() {
    }
}
