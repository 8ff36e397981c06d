/*
 * Kinds of media file; AUDIO is the only one.
 */
package model;

public enum FileType {
    AUDIO
}
