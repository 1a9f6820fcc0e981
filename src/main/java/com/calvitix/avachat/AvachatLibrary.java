/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.calvitix.avachat;

public class AvachatLibrary {
}
