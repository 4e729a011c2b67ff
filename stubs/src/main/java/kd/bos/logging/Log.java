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

    public void debug(String message) {
        write("DEBUG", message, null);
    }

    public void warn(String message) {
        write("WARN", message, null);
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void info(String message, Throwable t) {
        write("INFO", message, t);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    /** A message with "{}" places filled by the arguments in turn; a last Throwable argument is the exception. */
    public void error(String format, Object... args) {
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        String message = format;
        for (int i = 0; i < args.length - (t == null ? 0 : 1) && message.contains("{}"); i++) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i])));
        }
        write("ERROR", message, t);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), null);
    }

    /** "{}" places filled by the arguments in turn. */
    public void info(String format, Object arg1, Object arg2) {
        write("INFO", fill(format, new Object[]{arg1, arg2}), null);
    }

    public void warn(String format, Object arg) {
        write("WARN", fill(format, new Object[]{arg}), null);
    }

    public void debug(String format, Object arg) {
        write("DEBUG", fill(format, new Object[]{arg}), null);
    }

    private static String fill(String format, Object[] args) {
        String message = format;
        for (int i = 0; i < args.length && message != null && message.contains("{}"); i++) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i])));
        }
        return message;
    }

    public void info(String message) {
        info(message, null);
    }
}
