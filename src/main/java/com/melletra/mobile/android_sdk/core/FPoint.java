package com.melletra.mobile.android_sdk.core;

/**
 * Simplified version of Point class.
 */

public final class FPoint {
  /**
   * Immutable: every transform returns a new point, so instances can be shared without copying.
   */
  private final float x;
  private final float y;

  /**
   * Math.hypot avoids intermediate overflow, e.g. length(3, 4) is 5.
   */
  public static float length(float x, float y) {
    return (float) Math.hypot(x, y);
  }

  public FPoint(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public FPoint(FPoint toCopy) {
    this.x = toCopy.x;
    this.y = toCopy.y;
  }

  public final float getX() {
    return x;
  }

  public final float getY() {
    return y;
  }

  /**
   * Uses primitive ==, so NaN never equals itself and 0.0f equals -0.0f, unlike equals(Object),
   * which uses Float.compare.
   */
  public final boolean equals(float x, float y) {
    return this.x == x && this.y == y;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    FPoint point = (FPoint) other;
    // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
    if (Float.compare(point.x, x) != 0) {
      return false;
    }
    return Float.compare(point.y, y) == 0;
  }

  /**
   * Built from the same bits that equals(Object) compares, so equal points share a hash.
   */
  @Override
  public int hashCode() {
    return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
  }

  public final float length() {
    return length(x, y);
  }

  @Override
  public String toString() {
    return "FPoint(" + x + ", " + y + ')';
  }

  /**
   * Translates a point by given offsets
   * @param offsetX x offset
   * @param offsetY y offset
   * @return new point
   */
  public final FPoint offset(float offsetX, float offsetY){
    return new FPoint(x + offsetX, y + offsetY);
  }

  /**
   * Returns point with all components multiplied by -1
   * @return point with all components multiplied by -1
   */
  public final FPoint negate() {
    return new FPoint(-x, -y);
  }
}
