// Stand-in for the host's com.mojang.blaze3d.shaders.Uniform.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Every setter in this stub discards its values, whereas the host's store them for the shader.
 */
public class Uniform {
    public void m_5679_(Matrix4f m) {
    }

    public void m_200759_(Matrix3f m) {
    }

    public void m_142326_(int a, int b) {
    }

    public void m_142617_(int a) {
    }

    public void m_7971_(float a, float b) {
    }

    public void m_5985_(float a) {
    }

    public void m_5889_(float a, float b, float c) {
    }
}
