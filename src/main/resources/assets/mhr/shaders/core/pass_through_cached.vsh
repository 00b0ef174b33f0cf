#version 150

in vec3 Position;
in vec2 UV0;
in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 PoseTransform;
uniform mat3 PoseNormal;

out vec2 texCoord0;
out float facing;

void main() {
    gl_Position = ProjMat * ModelViewMat * PoseTransform * vec4(Position, 1.0);
    texCoord0 = UV0;
    facing = length(PoseNormal * Normal);
}
