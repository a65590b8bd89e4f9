/*
 * Holds one labelled, typed value that a configuration asks the user for, built through the typed
 * factory methods so the current value starts equal to the default. The form edits it as text
 * through setStringValue, which converts by type. getValue and getStringValue read under the same
 * lock, so a value written on one thread is seen whole on another.
 */
package com.obvanor.autobrowser.config.struct;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang3.math.NumberUtils;

public class Input implements Serializable {
    private InputType type = InputType.STRING;
    private String label;
    private Object value;
    private Object defaultValue;

    public static Input stringInput(String label, String def) {
        return input(InputType.STRING, label, def);
    }

    public static Input intInput(String label, Integer def) {
        return input(InputType.INT, label, def);
    }

    public static Input decimalInput(String label, BigDecimal def) {
        return input(InputType.DECIMAL, label, def);
    }

    private static Input input(InputType type, String label, Object def) {
        Input input = new Input();
        input.type = type;
        input.label = label;
        input.value = def;
        input.defaultValue = def;
        return input;
    }

    public String getTypeHint() {
        return type != null ? type.getHint() : "";
    }

    public String getStringValue() {
        synchronized (this) {
            return value != null ? value.toString() : "";
        }
    }

    /**
     * Non-numeric or null text becomes 0 for INT and 0.0 for DECIMAL rather than failing, so "12a"
     * stores 0; any other type keeps the text as given.
     */
    public void setStringValue(String value) {
        synchronized (this) {
            if (this.type == InputType.INT) {
                this.value = NumberUtils.toInt(value, 0);
            } else if (this.type == InputType.DECIMAL) {
                this.value = NumberUtils.toDouble(value, 0.0);
            } else {
                this.value = value;
            }
        }
    }

    public InputType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        synchronized (this) {
            return value;
        }
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
