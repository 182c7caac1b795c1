package com.dravelin.thid;

/* STAND-IN for the vendor's THIDFaceSDK type of the same name, which can't be had here. */
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
