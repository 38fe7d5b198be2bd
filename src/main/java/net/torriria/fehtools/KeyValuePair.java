package net.torriria.fehtools;

/**
 * One spinner entry: the key is the id that the code works with, the value is the text that the
 * spinner shows.
 */
public class KeyValuePair {
    private Integer key;
    private String value;

    public KeyValuePair(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public Integer getKey() {
        return key;
    }

    /**
     * ArrayAdapter shows toString, so the spinner shows the value.
     */
    @Override
    public String toString() {
        return value;
    }
}
