package com.calrazo.ui;

/**
 * XML namespace for custom view attributes.
 */
public class Schema {
    public static final String XMLNS = "http://ui.example/schema";
}
