package com.dalveno.utils;

public class YUVUtils {
}
