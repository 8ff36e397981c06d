/*
 * Effect behind the text: none, an offset shadow, or a glow with no offset.
 */
package model;

public enum ShadowStyle {
    NONE, SHADOW, GLOW
}
