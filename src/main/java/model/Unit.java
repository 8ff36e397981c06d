/*
 * Units passed to TextStyle setters; PERCENT is the only one.
 */
package model;

public enum Unit {
    PERCENT
}
