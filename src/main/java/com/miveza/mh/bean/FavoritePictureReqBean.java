package com.miveza.mh.bean;

/** The body of a portrait picture purchase. */
public class FavoritePictureReqBean {
    public int portrayPicId;
}
