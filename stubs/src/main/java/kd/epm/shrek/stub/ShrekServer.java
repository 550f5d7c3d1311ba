// Stands in for the Shrek OLAP cube server: an in-memory registry of cubes, each named by its model number and cube
// number (the dataset's number), living as long as the JVM. The product's ShrekOlapServiceHelper talks to it.
package kd.epm.shrek.stub;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShrekServer {

    private static final ShrekServer INSTANCE = new ShrekServer();

    private final Map<String, Cube> cubes = new LinkedHashMap<>();

    private ShrekServer() {
    }

    public static ShrekServer get() {
        return INSTANCE;
    }

    public synchronized boolean existCube(String modelNumber, String cubeNumber) {
        return cubes.containsKey(key(modelNumber, cubeNumber));
    }

    /** The cube, or null when none was created. */
    public synchronized Cube getCube(String modelNumber, String cubeNumber) {
        return cubes.get(key(modelNumber, cubeNumber));
    }

    /** A new empty cube with no dimensions, replacing any cube of that name. */
    public synchronized Cube createCube(String modelNumber, String cubeNumber) {
        Cube cube = new Cube(modelNumber, cubeNumber);
        cubes.put(key(modelNumber, cubeNumber), cube);
        return cube;
    }

    /** The server version this stand-in acts as. */
    public String getVersion() {
        return "9.3.0";
    }

    private static String key(String modelNumber, String cubeNumber) {
        if (modelNumber == null || cubeNumber == null) {
            throw new IllegalArgumentException("model number and cube number are required");
        }
        return modelNumber + "\u0000" + cubeNumber;
    }
}
