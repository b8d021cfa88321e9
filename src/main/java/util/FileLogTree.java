/*
 * The SDK's file log: appends each message to <filesDir>/<name>.log (vodka_sdk.log until the
 * server names another), where VodkaUnity's GetSdkLogContent reads it. A file past its size cap
 * is moved to <name>.log.1 and a new one begun.
 */
package util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.Logger;

public class FileLogTree extends Logger.Tree {
    private static final String LEVELS = "??VDIWEA";
    private final File dir;
    private final SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT);
    private String name = "vodka_sdk";
    private long maxBytes = 20L * 1024 * 1024;
    private Writer writer;

    public FileLogTree(Context context, int level) {
        super(level);
        this.dir = context.getFilesDir();
    }

    public synchronized void setName(String name) {
        if (name != null && !name.isEmpty() && !name.equals(this.name)) {
            close();
            this.name = name;
        }
    }

    public synchronized void setMaxFileMb(int maxFileMb) {
        maxBytes = Math.max(1, maxFileMb) * 1024L * 1024L;
    }

    /** Closes the file; the next message opens it again. */
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // the file is dropped either way
            }
            writer = null;
        }
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        try {
            File file = new File(dir, name + ".log");
            if (file.length() > maxBytes) {
                close();
                file.renameTo(new File(dir, name + ".log.1"));
            }
            if (writer == null) {
                writer = new FileWriter(file, true);
            }
            writer.write(time.format(new Date()) + " " + LEVELS.charAt(Math.min(priority, Log.ASSERT)) + "/" + tag + ": " + message + "\n");
            if (t != null) {
                t.printStackTrace(new PrintWriter(writer));
            }
            writer.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Debug builds: the same messages to logcat. */
    public static class DebugLogTree extends Logger.Tree {
        public DebugLogTree(int level) {
            super(level);
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            Log.println(priority, tag, t == null ? message : message + "\n" + Log.getStackTraceString(t));
        }
    }
}
