/*
 * Holds a set of face attribute values as public float fields, and is Serializable so instances
 * can be written and read back as bytes.
 */
package com.GALDETOR.FaceSDK;

import java.io.Serializable;

public class FaceAttribute implements Serializable{

    public float age;               //年龄
    public float male;              //性别
    public float glasses;           //是否戴眼镜
    /**
     * Anger through surprise hold one float per emotion, with no shared total enforced.
     */
    public float anger;             //情绪
    public float disgust;
    public float fear;
    public float happy;
    public float neutral;
    public float sadness;
    public float surprise;
    public float uigur;             //维吾尔族人脸
}
