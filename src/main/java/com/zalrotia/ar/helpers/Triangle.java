/*
 * Models a 2D triangle ABC and keeps its side lengths and angles current: every constructor and
 * point setter stores the points and then calls computeData. Side a is opposite A (length BC), b
 * opposite B (AC) and c opposite C (AB); angles are in degrees. The four-value forms put C at (x1,
 * y2), so AC is vertical, BC horizontal and the right angle sits at C. getDirection reports only
 * how A lies relative to B.
 */
package com.zalrotia.ar.helpers;

import android.util.Pair;

import com.google.ar.sceneform.math.Vector3;

public class Triangle {

  public enum DIRECTION {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT,
    UNKNOWN
  };

  private float[] A = {0,0};
  private float[] B = {0,0};
  private float[] C = {0,0};
  /**
   * Side lengths and their opposite angles in degrees, derived by computeData.
   */
  private float a, b, c, alpha, betta, gamma;

  /**
   * A(1,0), B(0,1), C(1,1) gives a right isosceles triangle, 90 degrees at C and 45 at A and B.
   */
  public Triangle() {
    A = new float[]{1,0};
    B = new float[]{0,1};
    C = new float[]{1,1};
    computeData();
  }

  public Triangle(float x1, float y1, float x2, float y2) {
    A = new float[]{x1,y1};
    B = new float[]{x2,y2};
    C = new float[]{x1,y2};
    computeData();
  }

  public Triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
    A = new float[]{x1,y1};
    B = new float[]{x2,y2};
    C = new float[]{x3,y3};
    computeData();
  }

  /**
   * The arrays are stored, not copied, and extra elements are ignored; callers must not change
   * them afterwards, because lengths and angles are recomputed only through the setters.
   */
  public Triangle(float[] A, float[] B, float[] C) {
    if (A.length < 2 || B.length < 2 || C.length < 2) throw new IllegalArgumentException("a float array must have size 2 or more");
    this.A = A;
    this.B = B;
    this.C = C;
    computeData();
  }

  public Triangle(ArScreenCoordinates aimCoordinats, ArScreenCoordinates anchorCoordinats) {
    this(aimCoordinats.getScreenX(), aimCoordinats.getScreenY(), anchorCoordinats.getScreenX(), anchorCoordinats.getScreenY());
  }

  /**
   * The anchor's x and y become point B as given, with z dropped and no projection; C becomes (aim
   * x, anchor y).
   */
  public void updateScreenPosition(Pair<Integer, Integer> aim, Vector3 anchorPosition) {
    setPoints(aim.first, aim.second, anchorPosition.x, anchorPosition.y);
  }

  public void setPointA(float x, float y) {
    A = new float[]{x,y};
    computeData();
  }

  public void setPointB(float x, float y) {
    B = new float[]{x,y};
    computeData();
  }

  public void setPointC(float x, float y) {
    C = new float[]{x,y};
    computeData();
  }

  public void setPoints(float x1, float y1, float x2, float y2, float x3, float y3) {
    A = new float[]{x1,y1};
    B = new float[]{x2,y2};
    C = new float[]{x3,y3};
    computeData();
  }

  public void setPoints(float x1, float y1, float x2, float y2) {
    A = new float[]{x1,y1};
    B = new float[]{x2,y2};
    C = new float[]{x1,y2};
    computeData();
  }

  /**
   * Law of cosines on squared lengths. For A(0,0), B(3,4), C(0,4): a=3, b=4, c=5, gamma =
   * acos((9+16-25)/24) = 90, alpha = acos(32/40) ≈ 36.87, betta = acos(18/30) ≈ 53.13. When two
   * points coincide, the angles whose divisor holds the zero side come out 0/0, which is NaN.
   */
  private void computeData() {
    float lSidaBC = lengthSquare(B, C);
    float lSidaAC = lengthSquare(A, C);
    float lSidaAB = lengthSquare(A, B);

    a = (float) Math.sqrt(lSidaBC);
    b = (float) Math.sqrt(lSidaAC);
    c = (float) Math.sqrt(lSidaAB);

    alpha = (float) Math.acos((lSidaAC + lSidaAB - lSidaBC) / (2 * b * c));
    betta = (float) Math.acos((lSidaBC + lSidaAB - lSidaAC) / (2 * a * c));
    gamma = (float) Math.acos((lSidaBC + lSidaAC - lSidaAB) / (2 * a * b));

    alpha = (float) (180 * alpha / Math.PI);
    betta = (float) (180 * betta / Math.PI);
    gamma = (float) (180 * gamma / Math.PI);
  }

  private static float lengthSquare(float[] a, float[] b) {
    float sqrX = (a[0] - b[0])*(a[0] - b[0]);
    float sqrY = (a[1] - b[1])*(a[1] - b[1]);

    return sqrX + sqrY;
  }

  public float getAlpha() {
    return alpha;
  }

  public float getBetta() {
    return betta;
  }

  public float getGamma() {
    return gamma;
  }

  public float[] getPointA() {
    return A;
  }

  public float[] getPointB() {
    return B;
  }

  public float[] getPointC() {
    return C;
  }

  public float getAx() {
    return A[0];
  }

  public float getAy() {
    return A[1];
  }

  public float getBx() {
    return B[0];
  }

  public float getBy() {
    return B[1];
  }

  public float getCx() {
    return C[0];
  }

  public float getCy() {
    return C[1];
  }

  public float getLengthSideA() {
    return a;
  }

  public float getLengthSideB() {
    return b;
  }

  public float getLengthSideC() {
    return c;
  }

  /**
   * Strict comparisons of A against B only: A(10,20) with B(30,50) gives TOP_LEFT, while equal x
   * or equal y on the two points gives UNKNOWN.
   */
  public DIRECTION getDirection() {
    if ((getAx() < getBx()) && (getAy() < getBy())) {
      return DIRECTION.TOP_LEFT;
    }

    if ((getAx() > getBx()) && (getAy() > getBy())) {
      return DIRECTION.BOTTOM_RIGHT;
    }

    if ((getAx() > getBx()) && (getAy() < getBy())) {
      return DIRECTION.TOP_RIGHT;
    }

    if ((getAx() < getBx()) && (getAy() > getBy())) {
      return DIRECTION.BOTTOM_LEFT;
    }
    return DIRECTION.UNKNOWN;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DIRECTION: ").append(getDirection()).append(" ");
    sb.append("Coordinates: ");
    sb.append("A").append("(").append(getAx()).append(", ").append(getAy()).append("), ");
    sb.append("B").append("(").append(getBx()).append(", ").append(getBy()).append("), ");
    sb.append("C").append("(").append(getCx()).append(", ").append(getCy()).append("), ");
    sb.append(" ");
    sb.append("Corners: ").append("alpha = ").append(alpha).append(", ").append("betta = ").append(betta).append(", ").append("gamma = ").append(gamma).append(" ");
    sb.append("Length of sides: ").append("a = ").append(a).append(", ").append("b = ").append(b).append(", ").append("c = ").append(c).append(" ");
    return sb.toString();
  }
}
