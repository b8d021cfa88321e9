/*
 * Part of the Unity engine stand-in: runs the engine's calls into the Java side from a script, one
 * a line, as the engine's Java bridge makes them, and prints each line, each result and each call
 * into a callback proxy (UnitySendMessage prints itself, in the UnityPlayer stand-in).
 *
 *   # a comment
 *   pkg.Class.method(args)          a static call
 *   x = new pkg.Class(args)         an object, kept as x
 *   x = pkg.Class.method(args)      a result, kept as x (a field may stand in place of a call)
 *   x.method(args)                  a call on a kept object
 *   pkg.Class.field = value         a static field set (Unity's SetStatic), value an argument as below
 *   wait 500                        the main looper and background work run for 500 ms
 *
 * Arguments: "text", 12, 12L, 1.5, 1.5f, true, false, null, [1, 2] (an array of the parameter's
 * type), a kept name, and callback:pkg.Interface (a proxy that prints each call made on it).
 */
package host;

import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class EngineScript {
    private final Map<String, Object> vars = new HashMap<>();
    private String line;
    private int pos;

    public void run(List<String> lines) throws Exception {
        for (String raw : lines) {
            String text = raw.trim();
            if (text.isEmpty() || text.startsWith("#")) continue;
            System.out.println("> " + text);
            if (text.startsWith("wait ")) {
                idleFor(Long.parseLong(text.substring(5).trim()));
                continue;
            }
            line = text;
            pos = 0;
            String target = null;
            int eq = assignment();
            if (eq > 0) {
                target = text.substring(0, eq).trim();
                pos = eq + 1;
            }
            Object result;
            try {
                result = target != null && target.contains(".") ? value() : expression();
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
                continue;
            }
            if (target != null) {
                if (target.contains(".")) setStatic(target, result);
                else vars.put(target, result);
                System.out.println(target + " = " + show(result));
            } else if (result != Void.TYPE) {
                System.out.println("= " + show(result));
            }
            // Main-looper tasks that have fallen due run only here, after each line, and during
            // wait. On a device the main thread runs them as soon as they are due.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper's due tasks run, with its clock following real time, while threads work. */
    public static void idleFor(long millis) throws InterruptedException {
        long start = System.nanoTime();
        for (long moved = 0, step; moved < millis; moved += step) {
            Thread.sleep(10);
            // the looper moves by the real time that passed, millis in all
            step = Math.min(millis, (System.nanoTime() - start) / 1_000_000L) - moved;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    // region Parsing and calls

    private int assignment() {
        int i = 0;
        while (i < line.length() && (Character.isJavaIdentifierPart(line.charAt(i)) || line.charAt(i) == '.')) i++;
        int j = i;
        while (j < line.length() && line.charAt(j) == ' ') j++;
        return i > 0 && j < line.length() && line.charAt(j) == '=' ? j : -1;
    }

    private Object expression() throws Exception {
        skip();
        if (line.startsWith("new ", pos)) {
            pos += 4;
            Class<?> cls = load(name());
            return construct(cls, arguments());
        }
        List<String> parts = new ArrayList<>(Arrays.asList(name().split("\\.")));
        Object self = null;
        Class<?> cls;
        if (vars.containsKey(parts.get(0))) {
            self = vars.get(parts.remove(0));
            cls = self.getClass();
        } else {
            int n = parts.size();
            while (n > 0 && tryLoad(String.join(".", parts.subList(0, n))) == null) n--;
            if (n == 0) throw new IllegalArgumentException("no class or name in: " + line);
            cls = tryLoad(String.join(".", parts.subList(0, n)));
            parts = new ArrayList<>(parts.subList(n, parts.size()));
        }
        skip();
        boolean call = pos < line.length() && line.charAt(pos) == '(';
        for (int i = 0; i < parts.size() - (call ? 1 : 0); i++) {
            Field field = field(cls, parts.get(i));
            self = field.get(self);
            cls = self == null ? field.getType() : self.getClass();
        }
        if (!call) return self;
        return invoke(cls, self, parts.get(parts.size() - 1), arguments());
    }

    private static void setStatic(String target, Object value) throws Exception {
        int dot = target.lastIndexOf('.');
        Field field = field(load(target.substring(0, dot)), target.substring(dot + 1));
        Object[] one = new Object[1];
        if (!fit(field.getType(), value, one)) throw new IllegalArgumentException("no fit for " + target);
        field.set(null, one[0]);
    }

    private String name() {
        skip();
        int start = pos;
        while (pos < line.length()
                && (Character.isJavaIdentifierPart(line.charAt(pos)) || line.charAt(pos) == '.')) pos++;
        return line.substring(start, pos);
    }

    private List<Object> arguments() throws Exception {
        expect('(');
        List<Object> args = new ArrayList<>();
        skip();
        if (line.charAt(pos) == ')') {
            pos++;
            return args;
        }
        while (true) {
            args.add(value());
            skip();
            char c = line.charAt(pos++);
            if (c == ')') return args;
            if (c != ',') throw new IllegalArgumentException("',' or ')' expected at " + pos + ": " + line);
        }
    }

    private Object value() throws Exception {
        skip();
        char c = line.charAt(pos);
        if (c == '"') return string();
        if (c == '[') {
            pos++;
            List<Object> items = new ArrayList<>();
            skip();
            if (line.charAt(pos) == ']') {
                pos++;
                return items;
            }
            while (true) {
                items.add(value());
                skip();
                char d = line.charAt(pos++);
                if (d == ']') return items;
                if (d != ',') throw new IllegalArgumentException("',' or ']' expected at " + pos + ": " + line);
            }
        }
        if (c == '-' || Character.isDigit(c)) return number();
        String word = name();
        if (word.equals("callback") && line.charAt(pos) == ':') {
            pos++;
            return callback(load(name()));
        }
        switch (word) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
        }
        if (vars.containsKey(word)) return vars.get(word);
        throw new IllegalArgumentException("unknown name " + word + ": " + line);
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (line.charAt(pos) != '"') {
            char c = line.charAt(pos++);
            if (c == '\\') {
                c = line.charAt(pos++);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
            }
            sb.append(c);
        }
        pos++;
        return sb.toString();
    }

    private Number number() {
        int start = pos++;
        while (pos < line.length() && (Character.isLetterOrDigit(line.charAt(pos)) || line.charAt(pos) == '.')) pos++;
        String text = line.substring(start, pos);
        if (text.endsWith("L")) return Long.parseLong(text.substring(0, text.length() - 1));
        if (text.endsWith("f")) return Float.parseFloat(text);
        if (text.contains(".")) return Double.parseDouble(text);
        return Integer.parseInt(text);
    }

    private void skip() {
        while (pos < line.length() && line.charAt(pos) == ' ') pos++;
    }

    private void expect(char c) {
        skip();
        if (pos >= line.length() || line.charAt(pos) != c) {
            throw new IllegalArgumentException("'" + c + "' expected at " + pos + ": " + line);
        }
        pos++;
    }

    /** The class of that name, trying a$B for a.B so that nested classes load too; null if none. */
    private static Class<?> tryLoad(String name) {
        for (String n = name; ; ) {
            try {
                return Class.forName(n, true, EngineScript.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                int dot = n.lastIndexOf('.');
                if (dot < 0) return null;
                n = n.substring(0, dot) + "$" + n.substring(dot + 1);
            }
        }
    }

    private static Class<?> load(String name) {
        Class<?> cls = tryLoad(name);
        if (cls == null) throw new IllegalArgumentException("no class " + name);
        return cls;
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    /** Like the engine's Java bridge, a call reaches any method of the class, whatever its access. */
    private static Object invoke(Class<?> cls, Object self, String name, List<Object> args) throws Exception {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || (self == null) != Modifier.isStatic(m.getModifiers())) continue;
                Object[] actual = convert(m.getParameterTypes(), args);
                if (actual == null) continue;
                m.setAccessible(true);
                Object result = m.invoke(self, actual);
                return m.getReturnType() == void.class ? Void.TYPE : result;
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + " taking " + args);
    }

    private static Object construct(Class<?> cls, List<Object> args) throws Exception {
        for (Constructor<?> k : cls.getDeclaredConstructors()) {
            Object[] actual = convert(k.getParameterTypes(), args);
            if (actual == null) continue;
            k.setAccessible(true);
            return k.newInstance(actual);
        }
        throw new NoSuchMethodException(cls.getName() + " constructor taking " + args);
    }

    /** The arguments as the parameter types take them, or null where one does not fit. */
    private static Object[] convert(Class<?>[] types, List<Object> args) {
        if (types.length != args.size()) return null;
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object[] one = new Object[1];
            if (!fit(types[i], args.get(i), one)) return null;
            out[i] = one[0];
        }
        return out;
    }

    private static boolean fit(Class<?> type, Object value, Object[] out) {
        if (value == null) {
            out[0] = null;
            return !type.isPrimitive();
        }
        if (value instanceof List && type.isArray()) {
            List<?> items = (List<?>) value;
            Object array = Array.newInstance(type.getComponentType(), items.size());
            Object[] one = new Object[1];
            for (int i = 0; i < items.size(); i++) {
                if (!fit(type.getComponentType(), items.get(i), one)) return false;
                Array.set(array, i, one[0]);
            }
            out[0] = array;
            return true;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            boolean integral = !(value instanceof Double || value instanceof Float);
            if (type == int.class || type == Integer.class) out[0] = n.intValue();
            else if (type == long.class || type == Long.class) out[0] = n.longValue();
            else if (type == float.class || type == Float.class) out[0] = n.floatValue();
            else if (type == double.class || type == Double.class) out[0] = n.doubleValue();
            else if (type == short.class || type == Short.class) out[0] = n.shortValue();
            else if (type == byte.class || type == Byte.class) out[0] = n.byteValue();
            else if (type.isInstance(value)) out[0] = value;
            else return false;
            return integral || !(out[0] instanceof Integer || out[0] instanceof Long
                    || out[0] instanceof Short || out[0] instanceof Byte);
        }
        if (value instanceof Boolean && type == boolean.class) {
            out[0] = value;
            return true;
        }
        out[0] = value;
        return type.isInstance(value);
    }

    /**
     * Each call on this proxy is only printed and answers false, null or zero, except for
     * toString, hashCode and equals. Unity's AndroidJavaProxy instead hands the call to the C#
     * object's method of that name.
     */
    private static Object callback(Class<?> iface) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString": if (args == null) return "callback:" + iface.getName(); break;
                case "hashCode": if (args == null) return System.identityHashCode(proxy); break;
                case "equals": if (args != null && args.length == 1) return proxy == args[0]; break;
            }
            StringBuilder sb = new StringBuilder("callback ")
                    .append(iface.getSimpleName()).append('.').append(method.getName()).append('(');
            for (int i = 0; args != null && i < args.length; i++) {
                sb.append(i > 0 ? ", " : "").append(show(args[i]));
            }
            System.out.println(sb.append(')'));
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == void.class || !r.isPrimitive()) return null;
            return r == char.class ? (Object) '\0' : Array.get(Array.newInstance(r, 1), 0);
        });
    }

    static String show(Object value) {
        if (value instanceof String) return "\"" + value + "\"";
        if (value != null && value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) items.add(show(Array.get(value, i)));
            return items.toString();
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) items.add(show(item));
            return items.toString();
        }
        if (value != null && value.getClass().getSuperclass() == Object.class && plainToString(value.getClass())) {
            // a data object without its own toString shows its public fields, as the engine reads them
            StringBuilder sb = new StringBuilder(value.getClass().getSimpleName()).append('{');
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getName().startsWith("__")) continue;
                try {
                    sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(f.getName()).append('=')
                            .append(show(f.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (sb.charAt(sb.length() - 1) != '{') return sb.append('}').toString();
        }
        return String.valueOf(value);
    }

    private static boolean plainToString(Class<?> cls) {
        try {
            return cls.getMethod("toString").getDeclaringClass() == Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    // endregion
}
