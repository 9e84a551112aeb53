/*
 * Holds the fields of a server problem document. toException builds an unchecked exception whose
 * message is detail if present, else title, else type followed by status in parentheses.
 */
package com.torronix.develocity.artifactcache.obfuscated.apiproblem;

/**
 * A problem details document (application/problem+json) sent by the server.
 */
public record ApiProblem(String type, String title, Integer status, String detail) {

    public RuntimeException toException() {
        return new RuntimeException(detail != null ? detail : title != null ? title : type + " (" + status + ")");
    }
}
