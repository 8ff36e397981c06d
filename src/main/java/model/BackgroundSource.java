/*
 * Where a style's background image comes from: app assets or device storage.
 */
package model;

public enum BackgroundSource {
    ASSETS, STORAGE
}
