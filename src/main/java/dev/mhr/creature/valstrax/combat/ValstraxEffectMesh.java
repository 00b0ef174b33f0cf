/*
 * Parses a triangle mesh for effects from JSON with Gson and rejects it unless every stream lines
 * up. positions and uv are required, with one 3-float position and one 2-float UV per vertex, and
 * indices must form whole triangles that refer to existing vertices. normals, uv1 and colors may
 * be absent, but when present they must match the vertex count. Any failure throws
 * IllegalArgumentException instead of returning a partial mesh.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;

import java.io.Reader;

public record ValstraxEffectMesh(
        float[][] positions,
        float[][] uv,
        int[] indices,
        float[][] normals,
        float[][] uv1,
        float[][] colors) {
    public static ValstraxEffectMesh read(Reader reader) {
        ValstraxEffectMesh mesh = new Gson().fromJson(reader, ValstraxEffectMesh.class);
        // fromJson can return null, for example for empty input. An index count of 7 fails here
        // because one index is left outside a triangle.
        if (mesh == null || mesh.positions == null || mesh.uv == null
                || mesh.indices == null || mesh.positions.length != mesh.uv.length
                || mesh.indices.length % 3 != 0) {
            throw new IllegalArgumentException("Invalid Valstrax effect mesh dimensions");
        }
        for (int vertex = 0; vertex < mesh.positions.length; vertex++) {
            if (mesh.positions[vertex] == null || mesh.uv[vertex] == null
                    || mesh.positions[vertex].length != 3 || mesh.uv[vertex].length != 2) {
                throw new IllegalArgumentException("Invalid effect vertex " + vertex);
            }
            for (float component : mesh.positions[vertex]) {
                if (!Float.isFinite(component)) throw new IllegalArgumentException("Nonfinite effect position");
            }
            for (float component : mesh.uv[vertex]) {
                if (!Float.isFinite(component)) throw new IllegalArgumentException("Nonfinite effect UV");
            }
        }
        // With zero vertices any index is out of range, so an empty mesh passes only with no
        // indices.
        for (int index : mesh.indices) {
            if (index < 0 || index >= mesh.positions.length) {
                throw new IllegalArgumentException("Effect mesh index");
            }
        }
        optionalStream(mesh.normals, mesh.positions.length, 3);
        optionalStream(mesh.uv1, mesh.positions.length, 2);
        optionalStream(mesh.colors, mesh.positions.length, 4);
        return mesh;
    }

    /**
     * Shared check for the optional per-vertex streams: null means the stream is absent; otherwise
     * the stream needs one row per vertex holding exactly dimensions finite values.
     */
    private static void optionalStream(float[][] stream, int vertices, int dimensions) {
        if (stream == null) {
            return;
        }
        if (stream.length != vertices) {
            throw new IllegalArgumentException("Effect vertex stream length");
        }
        for (float[] row : stream) {
            if (row == null || row.length != dimensions) {
                throw new IllegalArgumentException("Effect vertex stream dimensions");
            }
            for (float component : row) {
                if (!Float.isFinite(component)) {
                    throw new IllegalArgumentException("Nonfinite effect vertex stream");
                }
            }
        }
    }
}
