/*
 * Vertical placement; CENTER centres the text block, and NONE keeps the top offset as set.
 */
package model;

public enum Anchor {
    NONE, CENTER
}
