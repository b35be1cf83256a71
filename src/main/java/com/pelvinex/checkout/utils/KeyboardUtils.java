package com.pelvinex.checkout.utils;

public class KeyboardUtils {
}
