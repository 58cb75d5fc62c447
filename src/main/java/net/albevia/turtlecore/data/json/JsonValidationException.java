/*
 * Carries a list of path-tagged issues as one unchecked exception, with a message that joins them
 * all. The at method rebuilds the issues under a new root, so errors raised relative to a nested
 * object's "$" can be moved to where that object sits in the larger document.
 */
package net.albevia.turtlecore.data.json;

import java.util.List;
import java.util.stream.Collectors;

/** Unchecked error carrying every issue found, each with its JSON path. */
public class JsonValidationException extends RuntimeException {
    private final List<JsonIssue> issues;

    public JsonValidationException(String path, String message) {
        this(List.of(new JsonIssue(path, message)));
    }

    public JsonValidationException(List<JsonIssue> issues) {
        // The message is the issues' "path: message" forms joined by "; ", so one exception names
        // every problem.
        super(issues.stream().map(JsonIssue::toString).collect(Collectors.joining("; ")));
        // List.copyOf makes the issue list read-only and rejects null entries.
        this.issues = List.copyOf(issues);
    }

    public List<JsonIssue> getIssues() {
        return issues;
    }

    /** Re-roots every issue under root: "$.x" at "$[2]" becomes "$[2].x". */
    public JsonValidationException at(String root) {
        JsonValidationException moved = new JsonValidationException(issues.stream()
                .map(issue -> new JsonIssue(issue.path().startsWith("$")
                        ? root + issue.path().substring(1) : issue.path(), issue.message()))
                .toList());
        // The original exception stays attached as the cause, so its stack trace is kept.
        moved.initCause(this);
        return moved;
    }
}
