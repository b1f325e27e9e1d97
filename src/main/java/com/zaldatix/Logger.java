/*
 * Writes log entries to local files and the console and, when the upper bits of the level allow
 * it, also queues them in a ring buffer that a low-priority background thread posts over HTTPS.
 * One static instance holds all state. Each static log method first resolves the level lazily
 * through loadLogLevel, then writeEntry writes the entry locally and appends it to LogBuffer,
 * starting the poster thread if it is missing. The poster thread wakes every 10 s, or early when a
 * full post is buffered, drains up to POST_LOG_SIZE bytes into pendingData and posts them, backing
 * off after failures. A level of -1 means not yet loaded and -2 means loading is in progress.
 */
package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.StringTokenizer;

public class Logger implements Runnable {

    /**
     * Bit flags combined in the mode argument. Error and Console force console output on Windows
     * even when logging is off, and Summary duplicates the entry to the summary file and to the
     * upload buffer.
     */
    static public final int Data = 0x01;
    static public final int Info = 0x02;
    static public final int Error = 0x04;
    static public final int Console = 0x08;
    static public final int Summary = 0x10;

    /**
     * Class-wide monitor guarding thread creation, canLogToServer and the give-up level change in
     * run.
     */
    private static Object lock = new Object();

    private static Logger instance = new Logger();

    /**
     * Returns false while the level is being loaded (-2) so it never re-enters loadLogLevel;
     * otherwise it resolves the level and reports whether it is positive, so a level of 0 disables
     * file logging.
     */
    static public boolean isLogging() {
        if (instance.level == -2)
            return false;

        instance.loadLogLevel();
        return instance.level > 0;
    }

    /**
     * Every static entry point starts with the same -2 guard, so messages logged from inside the
     * level lookup are dropped instead of recursing into another load.
     */
    static public void log(String file, int line, int mode, String s) {
        if (instance.level == -2)
            return;

        instance.loadLogLevel();
        instance.writeEntry(file, line, mode, s);
    }

    static public void log(String file, int line, Throwable throwable) {
        if (instance.level == -2)
            return;

        instance.loadLogLevel();
        instance.logThrowable(file, line, throwable);
    }

    /**
     * Formats the message first, then goes through the four-argument static log, which repeats the
     * guard and the load.
     */
    static public void log(String file, int line, int mode, String msg, Object[] param) {
        if (instance.level == -2)
            return;

        instance.loadLogLevel();
        instance.log(file, line, mode, MessageFormat.format(msg, param));
    }

    /**
     * The int is boxed so MessageFormat treats it as a number; in an English locale "{0}" with
     * 1234 prints "1,234".
     */
    static public void log(String file, int line, int mode, String msg, int a1) {
        if (instance.level == -2)
            return;

        instance.loadLogLevel();
        instance.writeEntry(file, line, mode, MessageFormat.format(msg, new Integer(a1)));
    }

    static public void log(String file, int line, int mode, String msg, int a1, int a2) {
        if (instance.level == -2)
            return;

        instance.loadLogLevel();
        instance.writeEntry(file, line, mode, MessageFormat.format(msg, new Integer(a1), new Integer(a2)));
    }

    static public void log(String file,
                           int line,
                           int mode,
                           String msg,
                           int a1,
                           int a2,
                           int a3) {
        if (instance.level == -2)
            return;

        instance.loadLogLevel();
        instance.writeEntry(file, line, mode, MessageFormat.format(msg, new Integer(a1), new Integer(a2), new Integer(a3)));
    }

    /**
     * Only the first call takes effect because configured stays true afterwards; writers that
     * already exist keep the names they were created with.
     */
    static public void setConfigurationPath(String productName, String fileName) {
        if (instance.configured)
            return;

        instance.fileName = fileName;
        instance.productName = productName;
        instance.configured = true;
    }

    /**
     * Returns the previous level. A request for -2 is stored as -1, so callers cannot leave the
     * logger stuck in the loading state, and any negative value makes the next call reload the
     * level.
     */
    static public int setConfigurationLevel(int newLevel) {
        int oldLevel = instance.level;
        if (newLevel == -2)
            newLevel = -1;
        instance.level = newLevel;
        return oldLevel;
    }

    private Logger() {
    }

    /**
     * Loads only when the level is negative and not -2. Setting -2 before the Util calls makes
     * nested log calls during the fetch return early. If Util throws, the level stays -2 and all
     * logging stays off.
     */
    void loadLogLevel() {
        if (level >= 0 || level == -2)
            return;

        level = -2;
        Util.getLogSettingFromServer();
        level = Util.getLogLevel();
    }

    /**
     * Stops the poster thread, giving pending data a chance to be posted, then closes both file
     * writers.
     */
    public void finalize() {
        stopThread(false);
        closeLogs();
    }

    /**
     * The counter gives each poster thread a distinct name; the group is created once and shared
     * by later threads.
     */
    private static int threadCounter = 0;
    private static ThreadGroup threadGroup = null;

    /**
     * The buffer is created only once, so queued data survives a thread restart. Any Throwable
     * during startup yields false, and writeEntry ignores that result.
     */
    private boolean startThread() {
        synchronized (lock) {
            try {
                if (buffer == null)
                    buffer = new LogBuffer(this);
                int jarIndex = ZaldatixConst.getLoaderId();
                threadName = "+++" + jarIndex + " " + threadCounter++;
                if (threadGroup == null)
                    threadGroup = new ThreadGroup("Logger " + jarIndex);
                thread = new Thread(threadGroup, this, threadName);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                return true;
            } catch (Throwable t) {
            }
            return false;
        }
    }

    /**
     * Clearing thread under stateLock first makes the run loop's identity check fail, so the loop
     * exits after its current wait. Unless instant is set, pending data triggers one more wake-up
     * so it can be posted before the old thread is passed to Util.stopThread with 30.
     */
    private void stopThread(boolean instant) {
        Thread oldThread = null;
        synchronized (stateLock) {
            if (thread == null)
                return;
            writeLocal("src/Logger.java", 307, Logger.Info, "Stop logging thread");
            if (!thread.isAlive()) {
                thread = null;
                return;
            }

            oldThread = thread;
            thread = null;
        }

        // Yielding gives the woken poster a chance to run before the stop helper is called.
        if (!instant && hasPendingLog()) {
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
            Thread.yield();
        }
        Util.stopThread(oldThread, 30);
    }

    /**
     * For example, level 0x00010003 masks to 0x00010000, which is positive and enables posting,
     * while 0x00000003 masks to 0. A level with bit 31 set masks to a negative value and is not
     * treated as enabled.
     */
    static boolean canLogToServer() {
        synchronized (lock) {
            if (instance.level == -2)
                return false;

            instance.loadLogLevel();
            // The upper 16 bits of the level enable posting to the server
            if ((instance.level & 0xFFFF0000) > 0 && ZaldatixConst.hasSocket())
                return true;
            return false;
        }
    }

    /**
     * Data is pending when a drained block is still waiting for a successful post, or when the
     * ring buffer still holds bytes.
     */
    boolean hasPendingLog() {
        synchronized (stateLock) {
            if (pendingData != null)
                return true;
            if (buffer == null)
                return false;
            if (buffer.pendingBytes() > 0)
                return true;
            return false;
        }
    }

    private void notifyWriter() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * Only the text up to the first '/' is removed, so "src/Logger.java" becomes "Logger.java",
     * which is 11 characters and gets five leading spaces to make 16. Longer names keep their
     * first 16 characters. The result reads file:line (timestamp)[thread] message.
     */
    private static String formatEntry(String file, int line, String s) {
        int pos = file.indexOf('/');
        if (pos >= 0)
            file = file.substring(pos + 1);

        int lenOffset = 16 - file.length();
        if (lenOffset > 0) {
            String spaceString = "";
            for (int i = 0; i < lenOffset; ++i) {
                spaceString = spaceString + " ";
            }
            file = spaceString + file;
        } else if (lenOffset < 0) {
            file = file.substring(0, 16);
        }

        return MessageFormat.format("{0}:{1}" + " ({2})" + "[{3}]" + " {4}",
                file, Util.padTimeField(line, 3), Util.getTimestamp(), Util.fillString(Util.threadName(), 16), s);
    }

    /**
     * A null throwable logs an empty error line. Otherwise the message is logged, then each stack
     * line as its own entry; StringTokenizer skips empty tokens, so CRLF endings produce no blank
     * entries.
     */
    private void logThrowable(String file, int line, Throwable t) {
        if (t == null) {
            writeEntry(file, line, Error, "");
            return;
        }

        writeEntry(file, line, Error, t.getMessage());
        String str = Util.stackTraceToString(t);
        StringTokenizer lineEnum = new StringTokenizer(str, "\r\n");
        while (lineEnum.hasMoreTokens()) {
            String entry = lineEnum.nextToken();
            writeEntry(file, line, Error, "Stack Trace: " + entry);
        }
    }

    /**
     * Local failures are only printed, so they never block the server path. A failure while
     * buffering is reported through log(file, line, Throwable), which comes back into writeEntry.
     */
    private void writeEntry(String file, int line, int mode, String msg) {
        try {
            writeLocal(file, line, mode, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!canLogToServer())
            return;

        // A thread that gave up is still registered but no longer alive.
        if (thread == null || !thread.isAlive())
            startThread();

        // Summary entries are queued twice: once plain and once with the "Summary: " prefix.
        String fullmsg = formatEntry(file, line, msg);
        fullmsg += "\n";
        try {
            buffer.write(fullmsg.getBytes());
            if ((mode & Summary) != 0) {
                fullmsg = "Summary: " + fullmsg;
                buffer.write(fullmsg.getBytes());
            }
        } catch (Exception e) {
            log("src/Logger.java", 450, e);
        }
    }

    /**
     * Returns early only when logging is off and the entry is neither Error nor Console. Writers
     * are created lazily under the instance monitor; the summary file name appends "Summary", so
     * the default becomes "dsJavaSummary".
     */
    private void writeLocal(String file, int line, int flags, String s) {
        boolean isLogging = isLogging();
        if (!isLogging && (flags & Error) == 0 && (flags & Console) == 0)
            return;

        String fullmsg = formatEntry(file, line, s);

        // Write to the log files when logging is enabled
        if (isLogging) {
            synchronized (this) {
                if (logWriter == null)
                    logWriter = new LogReaderWriter(productName, fileName);
            }
            logWriter.writeLog(fullmsg);

            if ((flags & Summary) != 0) {
                synchronized (this) {
                    if (summaryWriter == null)
                        summaryWriter = new LogReaderWriter(productName, fileName + "Summary");
                }
                summaryWriter.writeLog(fullmsg);
            }
        }

        // Console output happens only when Util.isWin32 is true, and printCount is never reset, so
        // at most 10000 lines print for the logger's lifetime.
        if (!Util.isWin32())
            return;

        // Write error and console to console. Limit the number of lines.
        if ((flags & Error) != 0 || (flags & Console) != 0)
            if (printCount < 10000) {
                System.out.println(fullmsg);
                ++printCount;
            }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private void closeLogs() {
        if (logWriter != null)
            logWriter.closeLog();
        if (summaryWriter != null)
            summaryWriter.closeLog();
    }

    /**
     * A block left from a failed post is reused, so the same bytes are retried rather than lost. A
     * fresh block drains at most POST_LOG_SIZE bytes. Draining zero bytes counts as success. The
     * posting flag stops a second post from starting while one is running.
     */
    private boolean postPendingLog() {
        try {
            synchronized (stateLock) {
                if (pendingData == null) {
                    pendingData = new byte[POST_LOG_SIZE];
                    pendingLength = buffer.drainTo(pendingData, 0, pendingData.length);
                }
                if (pendingLength == 0) {
                    pendingData = null;
                    return true;
                }

                if (posting) {
                    writeLocal("src/Logger.java", 511, Logger.Error, "m_inPosting true!");
                    return false;
                }
                posting = true;
                postStartTime = System.currentTimeMillis();
            }

            URL url = new URL("https://" + Util.getIVEHost() + "/dana/cs/ncpupload.cgi");
            URLConnection con = url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setAllowUserInteraction(false);
            if (Util.isMacOSX()) {
                String zaldatixDSID = Util.getZaldatixDSID(true);
                if (zaldatixDSID != null)
                    con.setRequestProperty("Cookie", zaldatixDSID);
            }
            con.setRequestProperty("Content-Type", "application/octet-stream");

            writeLocal("src/Logger.java", 536, Logger.Info, "Posting log size: " + pendingLength);

            // The body must be written and closed before getInputStream, which sends the request
            // and waits for the reply.
            OutputStream out = con.getOutputStream();
            out.write(pendingData, 0, pendingLength);
            out.close();

            InputStream in = con.getInputStream();
            String contentType = con.getContentType();
            // On a reply that is not octet-stream, pendingData is kept, so the next attempt
            // resends the same block.
            if (contentType.compareTo("application/octet-stream") != 0) {
                synchronized (stateLock) {
                    posting = false;
                    postStartTime = 0L;
                }
                writeLocal("src/Logger.java", 550, Logger.Error, "Post log failed: " + contentType);
                return false;
            }
            byte status = ZaldatixStatic.readByte(in);

            writeLocal("src/Logger.java", 556, Logger.Info, "Post status: " + status);

            synchronized (stateLock) {
                posting = false;
                postStartTime = 0L;
                pendingData = null;
                pendingLength = 0;
            }
            // A status of '0' or '2' keeps only the low 16 bits, which stops server posting while
            // keeping local logging; for example, 0x00030002 becomes 0x00000002. Any other status
            // leaves the level unchanged.
            switch (status) {
                case '0':
                    writeLocal("src/Logger.java", 566, Logger.Info, "Server rejected logging");
                    level &= 0xFFFF;
                    break;
                case '2':
                    level &= 0xFFFF;
                    break;
            }

            return true;
        } catch (Exception e) {
            writeLocal("src/Logger.java", 579, Logger.Error, "Post exception:" + e.getMessage());

            posting = false;
            postStartTime = 0L;
        }

        return false;
    }

    /**
     * Dropping the buffer discards queued bytes, so the next writeEntry starts a new thread with a
     * new, empty buffer.
     */
    private void resetPostState() {
        synchronized (stateLock) {
            pendingData = null;
            pendingLength = 0;
            buffer = null;
            thread = null;
            posting = false;
            postStartTime = 0L;
        }
    }

    /**
     * A success resets the wait to 10 s, and each failure adds 5 s. Starting from 10000, the tenth
     * consecutive failure reaches 60000, which is still allowed; the eleventh gives 65000 and
     * gives up. Giving up clears the upper level bits so canLogToServer returns false.
     */
    public void run() {
        try {
            if (isLogging()) {
                log("src/Logger.java", 601, Logger.Info, "Logger thread started...");
            }

            int maxWait = 10000;
            int waitTime = maxWait;
            boolean giveup = false;
            while (Thread.currentThread() == thread) {
                synchronized (waitLock) {
                    waitLock.wait(waitTime);
                }
                while (hasPendingLog()) {
                    if (postPendingLog()) {
                        waitTime = maxWait;
                        Thread.yield();
                    } else {
                        waitTime += 5000;
                        if (waitTime > 60000) {
                            giveup = true;
                            break;
                        }
                        break;
                    }
                }
                if (giveup)
                    break;
            }

            if (giveup) {
                synchronized (lock) {
                    level &= 0xFFFF;
                }
            }

            writeLocal("src/Logger.java", 629, Logger.Info, "Exiting logger thread...");

            // After giving up, the thread is still registered, so it returns while keeping its
            // buffer. Only when stopThread has already cleared the field is the post state reset.
            if (thread != null && Thread.currentThread() == thread)
                return;

            resetPostState();
        } catch (InterruptedException x) {
            writeLocal("src/Logger.java", 635, Logger.Info, "Interrupted, exiting...");
            synchronized (stateLock) {
                if (thread == Thread.currentThread())
                    thread = null;
            }
        } catch (Exception e) {
            writeLocal("src/Logger.java", 643, Logger.Error, "Logger exception:" + e);
            resetPostState();
        } catch (Throwable t) {
        }
    }

    /**
     * An OutputStream over a ring buffer created with capacity 0x61a80. A write is skipped whole
     * when available() already exceeds that same constant.
     */
    private class LogBuffer extends OutputStream {

        ByteRingBuffer buffer;
        Logger owner;
        Object lock = new Object();

        LogBuffer(Logger owner) {
            buffer = new ByteRingBuffer(0x61a80);
            this.owner = owner;
        }

        /**
         * Writes the decimal text of b rather than the raw byte; 65 is stored as the bytes of
         * "65".
         */
        public void write(int b) throws IOException {
            write(("" + b).getBytes());
        }

        public void write(byte b[]) throws IOException {
            write(b, 0, b.length);
        }

        /**
         * After storing the bytes, this wakes the poster early once POST_LOG_SIZE bytes are
         * waiting, and notifies waiters on lock, such as close.
         */
        public void write(byte b[], int off, int len) throws IOException {
            synchronized (lock) {
                if (buffer.available() > 0x61a80)
                    return;
                buffer.write(b, off, len);
                if (isFlushNeeded())
                    flush();
                lock.notifyAll();
            }
        }

        /**
         * The notify can end a wait in close before its 2 s timeout.
         */
        public int drainTo(byte[] buf, int off, int len) {
            int used;
            synchronized (lock) {
                used = buffer.read(buf, off, len);
                lock.notifyAll();
            }
            return used;
        }

        /**
         * A full post's worth of data (POST_LOG_SIZE) wakes the writer early.
         */
        boolean isFlushNeeded() {
            synchronized (lock) {
                if (buffer.available() < POST_LOG_SIZE)
                    return false;
                return true;
            }
        }

        public void flush() {
            owner.notifyWriter();
        }

        int pendingBytes() {
            synchronized (lock) {
                return buffer.available();
            }
        }

        /**
         * Waits up to 2 s for the poster to drain; an interrupt instead notifies the other
         * waiters.
         */
        public void close() {
            if (pendingBytes() > 0) {
                owner.notifyWriter();
                synchronized (lock) {
                    try {
                        lock.wait(2000);
                    } catch (Exception e) {
                        lock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * -1 means unloaded and -2 means loading. A positive value in the low 16 bits enables file
     * logging, and any bit in the upper 16 enables server posting.
     */
    int level = -1;

    /**
     * The registered poster; the run loop continues only while the current thread is this one.
     */
    Thread thread = null;
    /**
     * The poster sleeps on this; notifyWriter and stopThread wake it.
     */
    Object waitLock = new Object();
    /**
     * Guards thread, pendingData, pendingLength, posting and the buffer reference.
     */
    Object stateLock = new Object();
    String threadName = null;
    LogBuffer buffer = null;
    boolean posting = false;
    long postStartTime = 0L;
    /**
     * A block drained from the buffer but not yet acknowledged by the server, kept across failures
     * for a retry.
     */
    byte[] pendingData = null;
    int pendingLength;
    LogReaderWriter logWriter = null;
    LogReaderWriter summaryWriter = null;
    /**
     * These defaults apply unless setConfigurationPath or setFileName runs before the first writer
     * is created.
     */
    String fileName = "dsJava";
    String productName = "Java Secure Application Manager";
    boolean configured = false;
    int printCount = 0;

    /**
     * The maximum number of bytes per post, and also the buffered amount that wakes the poster
     * early.
     */
    private static final int POST_LOG_SIZE = 200000;

} // end class Logger
