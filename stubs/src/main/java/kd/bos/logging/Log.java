/*
 * Stands in for the host platform: a logger. Writes one line per entry to standard error (the
 * exception's class and message, not its trace).
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String message, Throwable t) {
        System.err.println(level + " " + name + ": " + message + (t == null ? "" : " [" + t + "]"));
    }

    public void info(String message, Throwable t) {
        write("INFO", message, t);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }
}
