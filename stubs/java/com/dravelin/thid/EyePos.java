package com.dravelin.thid;

/*
 * STAND-IN for the vendor's THIDFaceSDK type of the same name, which can't be had here: the two
 * eye centres and the chin line that THIDFaceSDK.locate finds and align reads.
 */
public class EyePos {
    public int leftX;
    public int leftY;
    public int rightX;
    public int rightY;
    public int chinY;
}
