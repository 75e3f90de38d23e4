package com.evmelio.photo.surgery.util;

/**
 * 빈 홀더 클래스
 */
public final class EmptyHolder {
}
