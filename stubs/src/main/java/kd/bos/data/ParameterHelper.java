// Stand-in for the Cosmic platform's kd.bos.data.ParameterHelper: only what this product's plug-ins call.
package kd.bos.data;

import kd.bos.entity.param.FuzzySearch;

public class ParameterHelper {
    /** Adds a field to a fuzzy-search setting (the width is a display matter the stand-in does not keep). */
    public static void addItem(FuzzySearch setting, String fieldName, String caption, int width) {
        setting.getItems().put(fieldName, caption);
    }
}
