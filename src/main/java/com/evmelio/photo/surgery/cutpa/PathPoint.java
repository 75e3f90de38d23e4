/*
 * Holds one stroke point in image coordinates; only x and y are set.
 */
package com.evmelio.photo.surgery.cutpa;

/**
 * 경로의 한 점.
 */
public class PathPoint {
	float offsetY;
	float offsetX;
	float x;
	float y;
	
	public PathPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
