package app.metadata;

import java.awt.geom.Path2D;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PathFactory {

    /**
     * Looked up once at class load. It stays null when Path2D offers no accessible trimToSize.
     */
    @Nullable
    private static final MethodHandle trimToSizeHandle = findTrimToSize();

    @Nullable
    private static MethodHandle findTrimToSize() {
        try {
            MethodType mt = MethodType.methodType(void.class);
            return MethodHandles.lookup().findVirtual(Path2D.class, "trimToSize", mt);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Create a path object from its string representation,
     * using the given winding rule.
     */
    @NotNull
    public static ParsedPath parsePath(@NotNull String pathString, @NotNull PathStyle pathStyle) {
        PathSegment[] pathSegments = new PathTokenizer(pathString).tokenize();

        // Starts at 2 and adds pointCount - 1 per segment as the initial capacity. Counts 1, 3, 3
        // give 2 + 0 + 2 + 2 = 6.
        int pointsCount = 2;
        for (PathSegment s : pathSegments) {
            pointsCount += s.pointCount() - 1;
        }

        Path2D.Float pathObject = new Path2D.Float(pathStyle.windingRule, pointsCount);
        // One state is shared by all segments, so they must be appended in order.
        PathState state = new PathState();

        for (PathSegment s : pathSegments) {
            s.appendTo(pathObject, state);
        }

        // We try to make sure that the memory consumption of the path
        // object is minimal!
        trimPath(pathObject);

        return new PathShape(pathObject);
    }

    /**
     * 'Trims' the path data structure to minimize
     * the memory consumption.
     * Does nothing when the running JDK offers no
     * trimToSize method.
     */
    public static void trimPath(@NotNull Path2D path2d) {
        if (trimToSizeHandle != null) {
            try {
                // invokeExact needs the exact (Path2D)void type. Narrowing path2d's declared type
                // would throw WrongMethodTypeException.
                trimToSizeHandle.invokeExact(path2d);
            } catch (Throwable e) {
                // Any failure from the call, checked or not, surfaces wrapped in RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }
}
