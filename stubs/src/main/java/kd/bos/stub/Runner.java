/*
 * Host stand-in: the start. It reads typed commands (from a file, or standard input) that do what a
 * user does on a page, and prints what the pages show. "help" lists the commands.
 */
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.field.BasedataEdit;

public final class Runner {
    static final String HELP = String.join("\n",
            "open <formId> [{customParams}] [ADDNEW|EDIT|VIEW] [pkId]   open a page",
            "set <field> <value> [row]          type a value into a field (JSON for a map or list)",
            "click <control>                    click a button or label",
            "item <control> <itemKey> [opKey]   click an item of a toolbar or custom list",
            "op <operationKey>                  run an operation",
            "select [pk ...]                    select rows of the list by their keys (none: clear the selection)",
            "pick pk [pk ...]                   in a lookup (F7) list: choose the rows of these keys and close, returning them",
            "page <formId>                      go back to an open page (the last one of that form)",
            "child <formId> [{customParams}] [STATUS] [pkId]   the current page opens a form (modal), as a plug-in does",
            "f7 <field>                         open the F7 list of a base data field (then pick with set)",
            "tree <treeControl> <nodeId>        click a node of a tree (a tree list shows that node's rows)",
            "link <grid> <field> <row>          click the hyperlink of a field in a grid row",
            "tab <tabControl> <tabPageKey>      select a tab page",
            "rows <grid> <row> [row ...]        select rows of an entry grid (0 is the first)",
            "upload <panel> <path> [name]       upload a file on this machine to an attachment panel (under its file name, or the name given)",
            "zip <zipPath> <file> [file ...]    pack files on this machine into a zip archive, each under its file name",
            "step <wizard> <step>               click a step of a wizard (0 is the first)",
            "code <editor> \"<text>\"           type code into a code editor (\\n for a new line)",
            "editor <editor> <actionKey> [{param}]   the code editor raises an action (e.g. saveCodeEditorCont)",
            "confirm <callbackId> <Yes|No|OK|Cancel>   answer an open confirm",
            "callback <name> [param]            the client calls back",
            "close [returnedData]               close the current page (a host form returns the data typed)",
            "closetext <json>                   close the current page returning the JSON typed as text (a form that returns a JSON string)",
            "api <path> <json body>             post to the open API (e.g. javacode/doprocess) and print its answer",
            "service <ServiceClass> <method> [json args]   call a method of a registered service; prints its answer and the arguments it changed",
            "show                               print the current page's values and state",
            "sql <statement>                    run SQL on the database (input rows, or read results)",
            "setting <name> <value>             change a setting (a Java system property) from here on",
            "gitremote <dir> [branch ...]       make (anew) a bare Git repository at dir, the remote: master and the branches named",
            "gitclone <url> <dir> [branch]      clone a Git remote into dir (made anew), as the user does on this machine",
            "file <path> \"<text>\"             write a text file on this machine",
            "svnrepo <dir> [user=password ...]  make (anew) an SVN repository at dir (file://), committing needs one of the users",
            "svnls <url>                        the files of an SVN repository under url, with the revision that last changed each",
            "rm <path>                          delete a file or folder on this machine",
            "help                               this list",
            "# ...                              a comment",
            "${name} in a command is the setting of that name, e.g. ${user.dir} the folder the runner runs in");

    private final PrintStream out;

    Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        if (System.getProperty("db.url") == null) {
            System.setProperty("db.url", "jdbc:h2:file:./target/devportal;MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        }
        Host.setOut(out);
        Runner runner = new Runner(out);
        try (Reader r = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8)) {
            runner.run(new BufferedReader(r));
        }
    }

    /** ${name} in a command is the setting (Java system property) of that name. */
    static String expand(String line) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(line);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = System.getProperty(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(expand(line));
            } catch (RuntimeException e) {
                Throwable t = e;
                while (t.getCause() != null && t.getMessage() == null) {
                    t = t.getCause();
                }
                out.println("! " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }

    /** Splits a command into words; a word may be a JSON object or list, or "quoted text". */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            if (c == '{' || c == '[') {
                int depth = 0;
                boolean quoted = false;
                for (; i < line.length(); i++) {
                    char d = line.charAt(i);
                    if (d == '"' && line.charAt(i - 1) != '\\') {
                        quoted = !quoted;
                    } else if (!quoted && (d == '{' || d == '[')) {
                        depth++;
                    } else if (!quoted && (d == '}' || d == ']') && --depth == 0) {
                        i++;
                        break;
                    }
                }
                words.add(line.substring(start, i));
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                end = end < 0 ? line.length() : end;
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                words.add(line.substring(start, i));
            }
        }
        return words;
    }

    static Object value(String word) {
        if (word == null || "null".equals(word)) {
            return null;
        }
        if (word.startsWith("{") || word.startsWith("[")) {
            return JSON.parse(word);
        }
        return word;
    }

    /** Calls a service's method (found by name and argument count) with JSON arguments bound to its parameter types. */
    void callService(String className, String methodName, JSONArray args) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service class " + className);
        }
        Object service = Host.service(type);
        if (service == null) {
            throw new IllegalArgumentException("no implementation of " + className);
        }
        for (Method m : type.getMethods()) {
            int n = m.getParameterCount();
            if (!m.getName().equals(methodName) || !(args.size() == n || m.isVarArgs() && args.size() >= n - 1)) {
                continue;
            }
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                if (m.isVarArgs() && i == n - 1) {
                    Class<?> item = m.getParameterTypes()[i].getComponentType();
                    Object rest = Array.newInstance(item, args.size() - i);
                    for (int j = i; j < args.size(); j++) {
                        Array.set(rest, j - i, args.getObject(j, item));
                    }
                    values[i] = rest;
                } else {
                    values[i] = args.getObject(i, m.getGenericParameterTypes()[i]);
                }
            }
            List<String> before = new ArrayList<>();
            for (Object v : values) {
                before.add(Host.show(v));
            }
            Object result;
            try {
                result = m.invoke(service, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            out.println("  = " + Host.show(result));
            for (int i = 0; i < n; i++) {
                String after = Host.show(values[i]);
                if (!after.equals(before.get(i))) {
                    out.println("  argument " + (i + 1) + ": " + after);
                }
            }
            return;
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.size() + " argument(s) in " + className);
    }

    private FormView top() {
        FormView v = Host.top();
        if (v == null) {
            throw new IllegalStateException("no page is open");
        }
        return v;
    }

    void execute(String line) {
        List<String> w = words(line);
        String cmd = w.get(0);
        String a1 = w.size() > 1 ? w.get(1) : null;
        String a2 = w.size() > 2 ? w.get(2) : null;
        String a3 = w.size() > 3 ? w.get(3) : null;
        switch (cmd) {
            case "open": {
                FormShowParameter p = new BaseShowParameter();
                p.setFormId(a1);
                if (a2 != null) {
                    JSONObject params = JSON.parseObject(a2);
                    Map<String, Object> map = new LinkedHashMap<>(params);
                    p.setCustomParams(map);
                }
                if (a3 != null) {
                    p.setStatus(OperationStatus.valueOf(a3));
                }
                if (w.size() > 4) {
                    ((BillShowParameter) p).setPkId(w.get(4));
                }
                Host.open(p, null);
                break;
            }
            case "set":
                top().setValue(a1, value(a2), a3 == null ? -1 : Integer.parseInt(a3));
                break;
            case "click":
                top().click(a1);
                break;
            case "item":
                top().itemClick(a1, a2, a3);
                break;
            case "op":
                top().doOperation(a1);
                break;
            case "select":
                ((ListView) top()).select(w.subList(1, w.size()));
                break;
            case "pick": {
                ListView list = (ListView) top();
                list.select(w.subList(1, w.size()));
                list.returnDataToParent(list.getSelectedRows());
                list.close();
                break;
            }
            case "page": {
                FormView v = Host.page(a1);
                if (v == null) {
                    throw new IllegalArgumentException("no open page " + a1);
                }
                break;
            }
            case "child": {
                FormShowParameter p = new BaseShowParameter();
                p.setFormId(a1);
                if (a2 != null) {
                    p.setCustomParams(new LinkedHashMap<>(JSON.parseObject(a2)));
                }
                if (a3 != null) {
                    p.setStatus(OperationStatus.valueOf(a3));
                }
                if (w.size() > 4) {
                    ((BillShowParameter) p).setPkId(w.get(4));
                }
                p.getOpenStyle().setShowType(ShowType.Modal);
                top().showForm(p);
                break;
            }
            case "f7":
                ((BasedataEdit) top().getControl(a1)).openF7();
                break;
            case "tree":
                top().treeNodeClick(a1, a2);
                break;
            case "link":
                top().hyperLinkClick(a1, a2, Integer.parseInt(a3));
                break;
            case "tab":
                top().tabSelect(a1, a2);
                break;
            case "rows":
                ((EntryGrid) top().getControl(a1)).selectRows(w.subList(2, w.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "upload":
                try {
                    Path path = Paths.get(a2);
                    ((AttachmentPanel) top().getControl(a1)).upload(a3 != null ? a3 : path.getFileName().toString(),
                            Files.readAllBytes(path));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            case "zip":
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(a1)))) {
                    for (String f : w.subList(2, w.size())) {
                        Path path = Paths.get(f);
                        zip.putNextEntry(new ZipEntry(path.getFileName().toString()));
                        zip.write(Files.readAllBytes(path));
                        zip.closeEntry();
                    }
                    out.println("  " + a1);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            case "step":
                ((Wizard) top().getControl(a1)).selectStep(Integer.parseInt(a2));
                break;
            case "code":
                ((KingScriptEdit) top().getControl(a1)).input(a2.replace("\\n", "\n"));
                break;
            case "editor":
                ((KingScriptEdit) top().getControl(a1)).fireAction(a2, a3 == null ? null : JSON.parseObject(a3));
                break;
            case "confirm":
                if (!top().answer(a1, MessageBoxResult.valueOf(a2))) {
                    out.println("  no confirm " + a1 + " is open");
                }
                break;
            case "callback":
                top().clientCallBack(a1, value(a2));
                break;
            case "close":
                top().closeWith(value(a1));
                break;
            case "closetext":
                top().closeWith(a1);
                break;
            case "api":
                out.println(Host.show(OpenApi.post(a1, a2)));
                break;
            case "service":
                callService(a1, a2, JSON.parseArray(a3 == null ? "[]" : a3));
                break;
            case "show":
                out.print(top().describe());
                break;
            case "sql": {
                String sql = line.substring(line.indexOf("sql") + 3).trim();
                if (sql.toLowerCase().startsWith("select")) {
                    Database.rows(sql).forEach(r -> out.println("  " + Host.show(r)));
                } else {
                    out.println("  " + Database.execute(sql) + " row(s)");
                }
                break;
            }
            case "gitremote":
            case "gitclone":
            case "file":
            case "rm":
                try {
                    out.println("  " + ("gitremote".equals(cmd) ? LocalGit.remote(a1, w.subList(2, w.size()))
                            : "gitclone".equals(cmd) ? LocalGit.cloneTo(a1, a2, a3 == null ? "master" : a3)
                            : "rm".equals(cmd) ? LocalGit.remove(a1) : LocalGit.write(a1, a2)));
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                break;
            case "svnrepo":
            case "svnls":
                try {
                    out.println("  " + ("svnrepo".equals(cmd) ? LocalSvn.create(a1, w.subList(2, w.size())) : LocalSvn.list(a1)));
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                break;
            case "setting":
                System.setProperty(a1, a2);
                break;
            case "help":
                out.println(HELP);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd + " (try help)");
        }
    }
}
