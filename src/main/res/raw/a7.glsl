precision mediump float;
varying vec2 v_texcoord;
uniform sampler2D s_texture_y;
uniform sampler2D s_texture_u;
uniform sampler2D s_texture_v;

void main() {
    vec2 uv = v_texcoord;
    float y = texture2D(s_texture_y, uv).r;
    float u = texture2D(s_texture_u, uv).r - 0.5;
    float v = texture2D(s_texture_v, uv).r - 0.5;
    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);
}
