package com.dravelin.thid;

/* STAND-IN for the vendor's THIDFaceSDK type of the same name, which can't be had here. */
public class SearchCand {
    public int id;
    public String name;
    public float score;
}
