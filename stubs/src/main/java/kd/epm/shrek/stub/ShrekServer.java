// Stands in for the Shrek OLAP cube server: an in-memory registry of cubes, each named by its model number and cube
// number (the dataset's number), living as long as the JVM (or until the store is cleared). The product's
// ShrekOlapServiceHelper talks to it. The Host's --data fills it from the key "shrek" (README.md).
package kd.epm.shrek.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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

    public synchronized void clear() {
        cubes.clear();
    }

    /** Creates the cubes of --data: [{"model", "cube", "dimensions": {dim: {member: parent}}, "cells": [{dim: member,
     *  ..., "value": v}]}]; a dimension's first member is the default of values stored before it. */
    public synchronized void load(JSONArray cubeList) {
        for (Object o : cubeList) {
            JSONObject src = (JSONObject) o;
            Cube cube = createCube(src.getString("model"), src.getString("cube"));
            JSONObject dims = src.getJSONObject("dimensions");
            for (String dim : dims.keySet()) {
                Map<String, String> parents = new LinkedHashMap<>();
                dims.getJSONObject(dim).forEach((member, parent) -> parents.put(member, (String) parent));
                cube.setDimension(dim, parents, null);
            }
            for (Object c : src.getJSONArray("cells")) {
                Map<String, String> members = new LinkedHashMap<>();
                ((JSONObject) c).forEach((k, v) -> {
                    if (!"value".equals(k)) {
                        members.put(k, (String) v);
                    }
                });
                cube.put(members, ((JSONObject) c).get("value"));
            }
        }
    }

    private static String key(String modelNumber, String cubeNumber) {
        if (modelNumber == null || cubeNumber == null) {
            throw new IllegalArgumentException("model number and cube number are required");
        }
        return modelNumber + "\u0000" + cubeNumber;
    }
}
