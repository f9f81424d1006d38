// Stand-in for the Delaunay library's triangle, which no registry serves: its three vertices.
package triangulation;

public class Triangle {
    public final GridPoint a;
    public final GridPoint b;
    public final GridPoint c;

    public Triangle(GridPoint a, GridPoint b, GridPoint c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
