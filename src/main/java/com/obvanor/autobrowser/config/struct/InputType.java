/*
 * Lists the kinds of value an Input holds, each with the hint text shown beside its field.
 */
package com.obvanor.autobrowser.config.struct;

public enum InputType {
    STRING("Text"),
    INT("Number"),
    DECIMAL("Decimal");

    private String hint;

    InputType(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }
}
