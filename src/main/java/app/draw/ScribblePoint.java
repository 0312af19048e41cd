/*
 * Integer x and y of one recorded stroke point, serializable.
 */
package app.draw;

import java.io.Serializable;

public class ScribblePoint implements Serializable {
    public int pointX;
    public int pointY;

    public ScribblePoint(int x, int y) {
        this.pointX = x;
        this.pointY = y;
    }
}
