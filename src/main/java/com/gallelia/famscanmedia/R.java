package com.gallelia.famscanmedia;

public final class R {
    private R() {}
}
