/*
 * Enum naming four face SDK version identifiers.
 */
package com.GALDETOR.FaceSDK;

public enum FaceSDKVersion {
    V72_Small,
    V72_Big,
    V731,
    V811
}
