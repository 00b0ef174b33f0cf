// Stand-in for the host's dev.kosmx.playerAnim.api.TransformType.
package dev.kosmx.playerAnim.api;

public enum TransformType { POSITION, ROTATION, SCALE, BEND }
