/*
 * Tags complex-map values so the writer and reader pick matching encodings.
 */
package nest.addon.mtrante.patch;

public enum ValueType {
    STRING, INT, LONG, DOUBLE, BOOLEAN, VEC3D
}
