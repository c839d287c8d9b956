/*
 * Pairs an environment variable name with its value in two public mutable fields.
 */
package com.veltera.plugins.editor.launch.externaltools;

public class EnvItem {
    public String name;
    public String value;

    public EnvItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
