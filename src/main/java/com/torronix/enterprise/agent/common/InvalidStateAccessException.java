package com.torronix.enterprise.agent.common;

/**
 * An accessor was called in a state that does not hold its value.
 */
public class InvalidStateAccessException extends IllegalStateException {
}
