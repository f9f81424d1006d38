// Stand-in for the Delaunay library's point, which no registry serves: just the members the app calls.
package triangulation;

public class GridPoint {
    public final double x;
    public final double y;

    public GridPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
