/*
 * Serializable pairing of an action with a map of named description values.
 */
package fr.solrivo.smartguide.data.structure;

import java.io.Serializable;
import java.util.HashMap;

public class ClassStyleDescription implements Serializable {
    public String action;
    public HashMap<String, Object> descriptions;

    /**
     * Scans every key for an equal one instead of calling get; returns null both when the key is
     * absent and when it maps to null.
     */
    public Object getDescription(String description) {
        for (String key : descriptions.keySet()) {
            Object value = descriptions.get(key);
            if (key.equals(description))
                return value;
        }
        return null;
    }

    @Override
    public String toString() {
        String buffer = "";
        buffer += "action = " + action + "\n";
        for (Object key : descriptions.keySet()) {
            Object value = descriptions.get(key);
            buffer += "descriptions : K = "+key+" / V = "+value+"\n";
        }
        return buffer;
    }
}
