package com.dalveno.ui.sticker;

public class HeaderGridView {
}
