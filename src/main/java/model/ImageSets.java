/*
 * Lists image file names grouped by type in a JSON object. The object must not be null, since
 * getImagesOfType reads it directly.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageSets {
    private final JSONObject sets;

    public ImageSets(JSONObject sets) {
        this.sets = sets;
    }

    public ImageFileList getImagesOfType(String type) {
        ImageFileList images = new ImageFileList();
        JSONArray files = sets.optJSONArray(type);
        // A missing type, or one whose value is not an array, gives an empty list.
        for (int i = 0; files != null && i < files.length(); i++) {
            images.add(new ImageFile(files.optString(i)));
        }
        return images;
    }
}
