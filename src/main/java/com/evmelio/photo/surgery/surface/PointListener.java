package com.evmelio.photo.surgery.surface;

/**
 * <p>
 * 뷰의 터치된 위치를 전달한다.
 * 
 */
public interface PointListener {
    /**
     * 현재 위치를 지정한다.
     */
    void onPoint(float x, float y);

    /**
     * 현재 위치를 초기화 한다.
     */
    void onClear();
}
