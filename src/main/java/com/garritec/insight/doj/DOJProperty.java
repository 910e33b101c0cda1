/*
 * Exposes each configuration key as an enum constant whose value is read once from the "doj"
 * resource bundle.
 */
package com.garritec.insight.doj;

import java.util.ResourceBundle;

public enum DOJProperty {

    MAX_COMBINATION_TOTAL, MIN_SELECTION, MAX_SAVED_REPORTS, RMI_BIND_ADDRESS, RMI_LISTEN_PORT, RMI_BIND_PORT, DOJ_SERVICE;

    private final String value = ResourceBundle.getBundle("doj").getString(this.name());

    public String getValue() {
        return value;
    }
}
