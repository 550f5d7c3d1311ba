// Stand-in for the Cosmic platform's kd.bos.entity.param.FuzzySearch: the fields a basedata field's fuzzy search looks
// in and shows, in order, with their captions.
package kd.bos.entity.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class FuzzySearch {

    private final Map<String, String> items = new LinkedHashMap<>();

    /** Field name to caption. */
    public Map<String, String> getItems() {
        return items;
    }
}
