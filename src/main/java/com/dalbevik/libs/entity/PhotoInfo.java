package com.dalbevik.libs.entity;

import java.io.Serializable;

/**
 * One picked or shown picture. Travels in Intents as part of an ArrayList, so two copies of the
 * same picture are equal when their paths are.
 */
public class PhotoInfo implements Serializable {

    public String path;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhotoInfo)) return false;
        PhotoInfo other = (PhotoInfo) o;
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
