precision mediump float;
varying vec2 v_texcoord;
uniform sampler2D s_texture;
uniform float isMirroredH;

void main() {
    vec2 uv = v_texcoord;
    if (isMirroredH > 0.5) {
        uv.x = 1.0 - uv.x;
    }
    gl_FragColor = texture2D(s_texture, uv);
}
