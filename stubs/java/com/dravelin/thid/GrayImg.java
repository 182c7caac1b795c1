package com.dravelin.thid;

/* STAND-IN for the vendor's THIDFaceSDK type of the same name, which can't be had here. */
public class GrayImg {
    public byte[] raw;
    public int width;
    public int height;
}
