/*
 * Object that PopText.show returns; its show method has an empty body.
 */
package com.calrazo.ui;

public class ToastStub {
    public void show() {
    }
}
