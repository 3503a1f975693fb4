/*
 * Writes text lines to a file opened at construction and, while DEBUG is true, also keeps every
 * line in memory for a filtered rewrite. The constructor opens the stream and writer, msgUpdate
 * adds a newline and hands the line to writeString, and stop flushes and closes the writer; both
 * lock on this. split reads only the in-memory copy and writes the lines it keeps to a second
 * file.
 */
package com.meltavik.service.nordic;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class PeekLog {
    private final static String TAG = PeekLog.class.getSimpleName();
    private final static boolean DEBUG = true;

    private String filePath;
    public FileOutputStream outStream = null;
    public OutputStreamWriter streamWriter = null;
    /**
     * Gets every line passed to msgUpdate while DEBUG is true and is never cleared, so split
     * always sees the whole session.
     */
    private StringBuffer buffer = null;

    public PeekLog(String filePath) {
        Log.d(TAG, "PeekLog() - " + filePath);
        // filePath and buffer are set before the file is opened, so if opening fails the object
        // still works: streamWriter stays null and writeString skips every write.
        try {
            this.filePath = filePath;
            buffer = new StringBuffer();
            outStream = new FileOutputStream(filePath);
            streamWriter = new OutputStreamWriter(outStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void msgUpdate(String msg) {
        String log = msg + "\n";
        if(DEBUG)
            buffer.append(log);
        writeString(log);
    }

    public void stop() {
        Log.d(TAG, "stop()");
        // Shares the lock with writeString so a close cannot interleave with a write; the writer
        // is not set to null afterwards.
        synchronized (this) {
            if (streamWriter != null) {
                try {
                    streamWriter.flush();
                    streamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void writeString(String str) {
        synchronized (this) {
            try {
                if (streamWriter != null) {
                    streamWriter.write(str);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void split() {
        if(DEBUG) {
            try {
                String[] lines = buffer.toString().split("\n");
                List<String> list = new ArrayList<>();
                // The first and last lines are skipped here and re-added unchanged below,
                // so the output keeps its header and footer.
                for (int i = 1; i < lines.length - 1; i++) {
                    // Takes the decimal integer between the first "{" and the next ","; for a line
                    // ending "{12, 30}" steps is 12 and the line is kept. Text that parseInt
                    // rejects throws, the outer catch prints it, and no file is written.
                    int p1 = lines[i].indexOf("{");
                    if (p1 != -1) {
                        int p2 = lines[i].indexOf(",", p1);
                        if (p2 != -1) {
                            int steps = Integer.parseInt(lines[i].substring(p1 + 1, p2));
                            if (steps >= 10)
                                list.add(lines[i] + "\n");
                        }
                    }
                }
                // Writes no file when no body line passed the filter, so a header and footer are
                // never written alone.
                if (list.size() > 0) {
                    list.add(0, lines[0] + "\n");
                    list.add(lines[lines.length - 1] + "\n");
                    // If the path contains no "State" it is unchanged, and the new stream
                    // truncates this log's own file.
                    String path = filePath.replace("State", "Sleep");
                    FileOutputStream out = new FileOutputStream(path);
                    for (int i = 0; i < list.size(); i++) {
                        out.write(list.get(i).getBytes());
                    }
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
