// Stand-in for the Delaunay library's checked exception: the points could not be triangulated.
package triangulation;

public class InterpolationException extends Exception {
    public InterpolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
