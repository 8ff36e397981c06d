/*
 * Horizontal text alignment; TextRenderer centres anything that is not LEFT or RIGHT.
 */
package model;

public enum Alignment {
    LEFT, CENTER, RIGHT
}
