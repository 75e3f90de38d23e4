package com.evmelio.photo.surgery.surface;

import com.evmelio.photo.surgery.cutpa.CutSnapshot;

/**
 * <p>
 * 영상의 변경을 알리는 리스너 인터페이스.
 * 
 */
public interface SurfaceListener {

    /**
     * 끝을 알린다.
     */
    void onCancel();

    /**
     * 영상의 사용여부를 알린다.
     */
    void onEnabledChanged(boolean enabled);
    
    /**
     * 아이템 선택을 알린다.
     */
    void onSelect(CutSnapshot snap);
    
    /**
     * 이미지가 보이는지 여부를 알린다.
     */
    void onVisibilityChanged(boolean visible);
    
    /**
     * 전체적인 상태를 알린다.
     */
    void onStateChanged(boolean enabled, boolean visible);
    
    void onLevelChanged(int level);
    void onFling(float velocityX, float velocityY);
}
