// Stand-in for the Delaunay library's triangulator, which no registry serves. It keeps the list it
// is given, since callers refill that same list before each triangulate(), and hands the work on to
// JTS's DelaunayTriangulationBuilder.
package triangulation;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

import java.util.ArrayList;
import java.util.List;

public class Interpolator {
    private final List<GridPoint> points;
    private final List<Triangle> triangles = new ArrayList<>();

    public Interpolator(List<GridPoint> points) {
        this.points = points;
    }

    public void triangulate() throws InterpolationException {
        triangles.clear();
        List<Coordinate> sites = new ArrayList<>();
        for (GridPoint p : points) {
            sites.add(new Coordinate(p.x, p.y));
        }
        try {
            DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
            builder.setSites(sites);
            Geometry faces = builder.getTriangles(new GeometryFactory());
            for (int i = 0; i < faces.getNumGeometries(); i++) {
                Coordinate[] c = faces.getGeometryN(i).getCoordinates();
                triangles.add(new Triangle(new GridPoint(c[0].x, c[0].y), new GridPoint(c[1].x, c[1].y), new GridPoint(c[2].x, c[2].y)));
            }
        } catch (RuntimeException e) {
            throw new InterpolationException("triangulation failed", e);
        }
    }

    public List<Triangle> getTriangles() {
        return triangles;
    }
}
