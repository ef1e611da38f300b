package com.obnetia.xiaoquan.common.control.quickadapter;

/**
 * 图片地址模板类型，对应 AppConfig 中的 image_*_to
 */
public enum ImageType {
    FACE_IMAGE, SINGLE_IMAGE, THUMB_IMAGE, IMAGE
}
