package io.lorrerel.common;

/**
 * Store backend chosen by the setting lorrerel_store (the lowercase name).
 */
public enum LorreRelStoreType {
    GOOGLE,
    GALAXY,
    MYCARD
}
