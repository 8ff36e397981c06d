/*
 * A list of image files, given its own type.
 */
package model;

import java.util.ArrayList;

public class ImageFileList extends ArrayList<ImageFile> {
}
