/*
 * Mutable text span given by start location and character length.
 */
package com.calvitix.avachat.database.objects;

public class GDRange {
    public int location;
    public int length;
}
