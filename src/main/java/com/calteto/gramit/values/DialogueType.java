/*
 * Three dialog kinds: INTO, SETTING and EXPLANATION.
 */
package com.calteto.gramit.values;

public enum DialogueType {
    INTO,
    SETTING,
    EXPLANATION
}
