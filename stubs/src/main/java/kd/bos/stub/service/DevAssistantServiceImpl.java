/*
 * Stands in for the AI developer assistant (an outside service of the host). The model named picks
 * the task; the answer is worked out from the context given (the code or the question) and is
 * streamed back line by line.
 */
package kd.bos.stub.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.api.llm.MessageStream;

public class DevAssistantServiceImpl implements DevAssistantService {
    /** A method or function head: indent, modifiers, return type (if any), name, parameters. */
    private static final Pattern METHOD = Pattern.compile(
            "^([ \\t]*)((?:(?:public|protected|private|static|final|abstract|export|async)\\s+)*)"
                    + "(?:([\\w<>\\[\\],.?]+)\\s+)?(\\w+)\\s*\\(([^)]*)\\)[^;{\\n]*\\{", Pattern.MULTILINE);
    private static final Set<String> NOT_NAMES = Set.of("if", "for", "while", "switch", "catch", "synchronized",
            "return", "new");
    private static final Pattern CLASS = Pattern.compile("\\b(?:class|interface|enum)\\s+(\\w+)");

    @Override
    @Deprecated
    public Object process(String model, String context) {
        // The task comes from the first keyword found in the lower-cased model name, checked in
        // this order, so a model named "testgen" gives tests and a name with no keyword throws; no
        // model is run, unlike the AI service this stands in for, and the "knowledge" task
        // searches nothing and always reports no match with the question's distinct words.
        String m = model.toLowerCase(Locale.ROOT);
        String text = context == null ? "" : context;
        String answer;
        if (m.contains("test")) {
            answer = tests(text);
        } else if (m.contains("comment")) {
            answer = comments(text);
        } else if (m.contains("explain")) {
            answer = explain(text);
        } else if (m.contains("optimize")) {
            answer = optimize(text);
        } else if (m.contains("completion")) {
            answer = complete(text);
        } else if (m.contains("gen")) {
            answer = generate(text, m.contains("kingscript"));
        } else if (m.contains("knowledge")) {
            answer = "No knowledge entry matches: " + String.join(", ", words(text));
        } else {
            throw new IllegalArgumentException("no model " + model);
        }
        List<String> chunks = new ArrayList<>();
        for (String line : answer.split("(?<=\n)")) {
            chunks.add(line);
        }
        return new MessageStream(chunks);
    }

    private static List<MatchResult> methods(String code) {
        List<MatchResult> found = new ArrayList<>();
        Matcher m = METHOD.matcher(code);
        while (m.find()) {
            if (!NOT_NAMES.contains(m.group(4)) && !"else".equals(m.group(3))) {
                found.add(m.toMatchResult());
            }
        }
        return found;
    }

    /** "takes a, b; returns int" from a method head. */
    private static String describe(MatchResult m) {
        List<String> names = new ArrayList<>();
        for (String p : m.group(5).split(",")) {
            String[] parts = p.split(":")[0].trim().split("\\s+");
            if (!parts[parts.length - 1].isEmpty()) {
                names.add(parts[parts.length - 1]);
            }
        }
        String type = m.group(3);
        String d = names.isEmpty() ? "takes nothing" : "takes " + String.join(", ", names);
        if ("void".equals(type)) {
            return d + "; returns nothing";
        }
        return type == null || "function".equals(type) ? d : d + "; returns " + type;
    }

    private static String explain(String code) {
        StringBuilder sb = new StringBuilder();
        sb.append(code.split("\n").length).append(" line(s) of code.\n");
        Matcher c = CLASS.matcher(code);
        while (c.find()) {
            sb.append("It declares ").append(c.group()).append(".\n");
        }
        for (MatchResult m : methods(code)) {
            sb.append(m.group(4)).append(": ").append(describe(m)).append(".\n");
        }
        return sb.toString();
    }

    /**
     * Comments come only from the regex-matched heads: each gets a one-line doc comment of its
     * parameter names and return type. Heads are inserted from last to first so earlier match
     * offsets stay valid.
     */
    private static String comments(String code) {
        StringBuilder sb = new StringBuilder(code);
        List<MatchResult> found = methods(code);
        for (int i = found.size() - 1; i >= 0; i--) {
            MatchResult m = found.get(i);
            sb.insert(m.start(), m.group(1) + "/** " + m.group(4) + ": " + describe(m) + ". */\n");
        }
        return sb.toString();
    }

    private static String optimize(String code) {
        String s = code.replaceAll("[ \\t]+(?=\n|$)", "")
                .replaceAll("\\b(\\w+) = \\1 ([-+*/]) ([^;\n]+);", "$1 $2= $3;")
                .replaceAll("\n{3,}", "\n\n");
        return s.strip();
    }

    private static String tests(String code) {
        Matcher c = CLASS.matcher(code);
        String cls = c.find() ? c.group(1) : "Code";
        StringBuilder sb = new StringBuilder("import org.junit.jupiter.api.Test;\n\nclass " + cls + "Test {\n");
        for (MatchResult m : methods(code)) {
            if (!m.group(2).contains("private")) {
                sb.append("    @Test\n    void ").append(m.group(4)).append("() {\n        // ")
                        .append(m.group(4)).append(' ').append(describe(m)).append("\n    }\n");
            }
        }
        return sb.append("}\n").toString();
    }

    private static String generate(String request, boolean script) {
        String description = request.replaceAll("(//|/\\*+|\\*/|^\\s*\\*)", " ").replaceAll("\\s+", " ").trim();
        StringBuilder name = new StringBuilder();
        for (String w : words(description)) {
            if (name.length() == 0) {
                name.append(w.toLowerCase(Locale.ROOT));
            } else if (name.length() < 30) {
                name.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return "/** " + description + " */\n" + (script ? "function " : "public void ") + name + "() {\n}\n";
    }

    private static String complete(String code) {
        Deque<Character> open = new ArrayDeque<>();
        char quote = 0;
        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);
            if (quote != 0) {
                if (ch == '\\') {
                    i++;
                } else if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'' || ch == '`') {
                quote = ch;
            } else if ("([{".indexOf(ch) >= 0) {
                open.push(")]}".charAt("([{".indexOf(ch)));
            } else if (!open.isEmpty() && ch == open.peek()) {
                open.pop();
            }
        }
        StringBuilder sb = new StringBuilder(code);
        for (char close : open) {
            sb.append(close == '}' ? "\n}" : String.valueOf(close));
        }
        return sb.toString();
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        Matcher w = Pattern.compile("[A-Za-z][A-Za-z0-9]*").matcher(text);
        while (w.find()) {
            words.add(w.group());
        }
        return words;
    }
}
