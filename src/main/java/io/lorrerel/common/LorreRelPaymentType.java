package io.lorrerel.common;

/**
 * Store a purchase was paid in; sent to the server as the lowercase name.
 */
public enum LorreRelPaymentType {
    GOOGLE,
    GALAXY,
    MYCARD
}
