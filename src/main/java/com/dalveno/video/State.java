package com.dalveno.video;

public class State {
}
