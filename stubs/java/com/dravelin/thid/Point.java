package com.dravelin.thid;

/* STAND-IN for the vendor's THIDFaceSDK type of the same name, which can't be had here. */
public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
