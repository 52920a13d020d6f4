/*
 * Maps each language code to that language's key-to-text map, as read from JSON. getTexts flattens
 * one language's map into KeyText pairs.
 */
package lv.tele2.manazz.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppTextsResponse extends HashMap<String, HashMap<String, String>> {

    public Set<String> getLanguages() {
        return super.keySet();
    }

    public List<KeyText> getTexts(String language) {
        // An unknown language makes get return null, and the loop below then throws
        // NullPointerException. The list follows HashMap iteration order, which is not fixed.
        HashMap<String, String> keyTextMap = this.get(language);

        List<KeyText> keyTextList = new ArrayList<>();

        for(Map.Entry<String, String> keyTextEntry : keyTextMap.entrySet()) {
            keyTextList.add(new KeyText(keyTextEntry.getKey(), keyTextEntry.getValue()));
        }

        return keyTextList;
    }
}
