package com.dalveno.video;

public class ProgramType {
}
