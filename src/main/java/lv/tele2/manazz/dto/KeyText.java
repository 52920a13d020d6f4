package lv.tele2.manazz.dto;

/**
 * One app text: its message key and the text in one language.
 */
public class KeyText {

    private String key;
    private String text;

    public KeyText() {
    }

    public KeyText(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
