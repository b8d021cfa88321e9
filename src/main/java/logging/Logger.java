/*
 * The voice chat SDK's log: messages with String.format arguments go to every planted tree (the
 * SDK's file log, and in debug builds logcat); with no tree planted nothing is written.
 */
package logging;

import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Logger {
    /**
     * Copy-on-write, so plant can add a tree from another thread while emit walks the list without
     * locking; each walk sees a snapshot.
     */
    private static final List<Tree> trees = new CopyOnWriteArrayList<>();
    /**
     * The tag of the static shortcut methods below.
     */
    private static final Tagged DEFAULT = new Tagged("Vodka");

    private Logger() {
    }

    /** Receives each message at or above its level. */
    public abstract static class Tree {
        /**
         * Volatile, so a level set on one thread is seen by threads that are logging.
         */
        private volatile int level;

        protected Tree(int level) {
            this.level = level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        final void offer(int priority, String tag, String message, Throwable t) {
            // Levels are android.util.Log priorities, from VERBOSE 2 to ERROR 6; a tree at
            // Log.INFO, for example, drops debug messages and keeps warnings and errors.
            if (priority >= level) {
                log(priority, tag, message, t);
            }
        }

        protected abstract void log(int priority, String tag, String message, Throwable t);
    }

    /** A logger whose messages carry one tag. */
    public static final class Tagged {
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void verbose(String format, Object... args) {
            emit(Log.VERBOSE, tag, null, format, args);
        }

        public void debug(String format, Object... args) {
            emit(Log.DEBUG, tag, null, format, args);
        }

        public void info(String format, Object... args) {
            emit(Log.INFO, tag, null, format, args);
        }

        public void warn(String format, Object... args) {
            emit(Log.WARN, tag, null, format, args);
        }

        public void warn(Throwable t, String format, Object... args) {
            emit(Log.WARN, tag, t, format, args);
        }

        public void error(String format, Object... args) {
            emit(Log.ERROR, tag, null, format, args);
        }

        public void error(Throwable t, String format, Object... args) {
            emit(Log.ERROR, tag, t, format, args);
        }
    }

    /**
     * Builds a new Tagged on every call; nothing is cached.
     */
    public static Tagged tag(String tag) {
        return new Tagged(tag);
    }

    public static void plant(Tree tree) {
        trees.add(tree);
    }

    public static int getTreeCount() {
        return trees.size();
    }

    /**
     * The same count as getTreeCount.
     */
    public static int treeCount() {
        return getTreeCount();
    }

    public static void debug(String format, Object... args) {
        DEFAULT.debug(format, args);
    }

    public static void info(String format, Object... args) {
        DEFAULT.info(format, args);
    }

    public static void warn(String format, Object... args) {
        DEFAULT.warn(format, args);
    }

    public static void warn(Throwable t, String format, Object... args) {
        DEFAULT.warn(t, format, args);
    }

    public static void error(String format, Object... args) {
        DEFAULT.error(format, args);
    }

    public static void error(Throwable t, String format, Object... args) {
        DEFAULT.error(t, format, args);
    }

    /**
     * Logs at error level, exactly as error with a throwable does.
     */
    public static void exception(Throwable t, String format, Object... args) {
        DEFAULT.error(t, format, args);
    }

    private static void emit(int priority, String tag, Throwable t, String format, Object[] args) {
        // With no tree planted, formatting is skipped as well as writing.
        if (trees.isEmpty()) {
            return;
        }
        String message;
        try {
            // With no arguments the format is used as is, so a lone % in it is not parsed;
            // Locale.ROOT keeps numbers independent of the device locale, so 1.5 never becomes
            // 1,5.
            message = args == null || args.length == 0 ? String.valueOf(format) : String.format(Locale.ROOT, format, args);
        } catch (RuntimeException e) {
            // A format that does not fit its arguments, such as %d given a string, throws; the raw
            // format and the argument list are logged instead, so the message is not lost.
            message = format + " " + java.util.Arrays.toString(args);
        }
        // Formatted once, then each tree filters by its own level.
        for (Tree tree : trees) {
            tree.offer(priority, tag, message, t);
        }
    }
}
