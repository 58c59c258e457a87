package com.dalveno.ui.call;

public class Typewriter {
}
