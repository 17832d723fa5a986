/*
 * Stand-in for the host platform's localized text (kd.bos.dataentity.entity), which can't be had
 * here: one text for every locale.
 */
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
