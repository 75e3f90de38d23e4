/*
 * Empty class with no fields or methods.
 */
package com.evmelio.photo.surgery.asynctasks;

public class PlaceholderTask {
}
