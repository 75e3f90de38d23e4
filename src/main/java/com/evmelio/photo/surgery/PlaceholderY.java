/*
 * Declares an empty final class with no fields or methods.
 */
package com.evmelio.photo.surgery;

public final class PlaceholderY {
}
