package net.albevia.turtlecore.data.json;

import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One validation problem at a JSON path such as $.effects[2].type. */
public record JsonIssue(String path, String message) {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern PATH_PREFIX = Pattern.compile("(\\$\\S*): (.*)", Pattern.DOTALL);

    /** Keys that are not plain names are quoted, so "a.b" under $ gives $["a.b"]. */
    public static String child(String path, String key) {
        return PLAIN_KEY.matcher(key).matches()
                ? path + "." + key : path + "[" + new JsonPrimitive(key) + "]";
    }

    /**
     * A validation error gives its own issues. Any other error becomes one issue at "$", taking
     * the path from a message of the form "$.x: reason".
     */
    public static List<JsonIssue> from(Exception error) {
        if (error instanceof JsonValidationException validation) return validation.getIssues();
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        Matcher matcher = PATH_PREFIX.matcher(message);
        return List.of(matcher.matches() ? new JsonIssue(matcher.group(1), matcher.group(2)) : new JsonIssue("$", message));
    }

    @Override
    public String toString() {
        return path + ": " + message;
    }
}
