/*
 * Installs its handler as the process-wide default for uncaught exceptions as soon as the class is
 * initialized, keeping the handler that was there before. On a crash it writes the stack trace,
 * prefixed by reportHeader, to a gzip file in the app's private debug directory, cancels downloads
 * and then passes the exception on to the earlier handler. Report file names carry a hash of only
 * the stack frames matching two fixed substrings, so the hash depends on the failure path and not
 * on the message. init and setReportHeader set the header, writeReport stores extra reports in the
 * same directory, and copyCrashReportsToSdcard moves crash.* files to external storage.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.zip.GZIPOutputStream;

public class CrashReporter {

    /**
     * Filled by init, or lazily by copyCrashReportsToSdcard when init has not run; the crash
     * handler and writeReport get their context from AppContext instead.
     */
    static Context appContext;
    /**
     * reportHeader starts empty, so a crash before init writes a blank first line; deviceInfo
     * holds the process name from ProcessUtils.
     */
    static String reportHeader = "", deviceInfo = "";

    /**
     * The uncaught exception handler used to persist the exception.
     */
    static final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String report = null;

            // The trace is rendered into a string so it can be filtered and hashed below; if
            // rendering fails, report stays null and the exception is printed straight into the
            // file later.
            try {
                StringWriter w = new StringWriter();
                PrintWriter printer = new PrintWriter(w);
                e.printStackTrace(printer);
                printer.flush();
                printer.close();
                report = w.getBuffer().toString();
            } catch (Throwable errorWriterEe) {
                errorWriterEe.printStackTrace();
            }

            // drop the first line (the exception message)
            int startOfreport = report == null ? -1 : report.indexOf('\n');
            // Keeps the text from the first newline on. For "java.lang.IllegalStateException: bad
            // id\n\tat x.y(Z.java:1)" the result is "\n\tat x.y(Z.java:1)", so two crashes that
            // differ only in message share the same remainder. With no newline, the whole report
            // is kept.
            String pureReport = (startOfreport >= 0 && startOfreport <= report.length()) ? report.substring(startOfreport) : report;

            // keep only the stack frames of our own packages
            StringBuffer ourStackTrace = new StringBuffer();
            try
            {
                // Only lines containing "evbenex" or "dalveno" are kept, each followed by a
                // newline.
                BufferedReader reader = new BufferedReader(new StringReader(pureReport));
                String line=reader.readLine();
                while(line!=null) {
                    if(line.contains("evbenex") || line.contains("dalveno")) {
                        ourStackTrace.append(line);
                        ourStackTrace.append("\n");
                    }
                    line=reader.readLine();
                }
            } catch (Throwable innerEe) {

            }

            // Hashes the kept frames, or the whole message-less trace when none matched, as with a
            // crash entirely inside framework code.
            String hash = !TextUtils.isEmpty(ourStackTrace) ? DigestUtil.sha1(ourStackTrace.toString()) : DigestUtil.sha1(pureReport);
            // A report that mentions ANRAppManager gets the system ANR traces file appended below.
            boolean logAnr = report != null && report.contains("ANRAppManager");
            PrintWriter informalPrinter = null;

            try {
                // The "crash." prefix is what copyCrashReportsToSdcard selects on, so files
                // written here are the ones later copied out.
                String fileName = "crash." + hash + "." + PackageHelper.getVersionCode() + "." + TimeUtils.formatNow() + ".log.gz";
                Context appContext = AppContext.getAppContext();
                // getDir creates the debug directory under the app's private data directory when
                // it does not exist yet.
                File fileDir = appContext.getDir("debug", Context.MODE_PRIVATE);
                File file = new File(fileDir, fileName);
                // The gzip data is complete only once the printer is closed, which the finally
                // block handles.
                informalPrinter = new PrintWriter(new GZIPOutputStream (new FileOutputStream(file)));
                informalPrinter.println(reportHeader);

                if (report != null) {
                    informalPrinter.print(report);
                } else {
                    // Fallback for when the string rendering above failed.
                    e.printStackTrace(informalPrinter);
                }
                informalPrinter.flush();

                if (logAnr) {
                    final File anrFile = new File("/data/anr/traces.txt");
                    // Copied only when the path is an existing regular file; a read error is
                    // logged when DebugFlags.enabled is set and stops the copy, keeping the lines
                    // already written.
                    if (anrFile.exists() && anrFile.isFile()) {
                        FileInputStream inputStream = new FileInputStream(anrFile);
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        try {
                            informalPrinter.println("\n"+"#################### ANR traces ####################"+"\n");
                            String line = bufferedReader.readLine();
                            // Every line of the traces file is copied.
                            while (line != null) {
                                informalPrinter.println(line);
                                line = bufferedReader.readLine();
                            }
                        } catch (Throwable anrException) {
                            if (DebugFlags.enabled) {
                                FileLogger.errorWithThrowable("error reading: " + inputStream, anrException);
                            }
                        } finally {
                            // Closing a BufferedReader closes what it wraps, so this covers the
                            // FileInputStream too.
                            AppContext.closeQuietly(bufferedReader);
                        }
                    }
                }
                informalPrinter.flush();
                FileLogger.info("write unhandled exception to: " + file);
            } catch (Throwable ee) {
                // A failure while writing is logged and swallowed, so the handler still goes on to
                // cancel downloads and call the previous handler.
                FileLogger.infoWithThrowable("write unhandled exception failed", ee);
            } finally {
                AppContext.closeQuietly(informalPrinter);
            }

            // Runs after the report is written and before the previous handler gets the exception;
            // any failure here is ignored.
            try {
                // cancel downloads
                DownloadManager.getInstance().cancelAll();
            } catch (Throwable ee) {

            }

            // call the previous default UncaughtExceptionHandler
            try {
                // previousHandler was read from Thread.getDefaultUncaughtExceptionHandler during
                // static initialization, before the static block replaced it, so it is the handler
                // in place when this class loaded and may be null.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            } catch (Throwable ee) {

            }

        }
    };

    /**
     * The backup of default UncaughtExceptionHandler
     */
    static final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    static {
        // UncaughtExceptionHandler for bug report
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    public static void init(Context appContext, String source, boolean provideSensitiveInfo) {
        FileLogger.info("setup Thread.UncaughtExceptionHandler for error report ...");
        // Keeps the application context, which outlives any Activity that might be passed in.
        CrashReporter.appContext = appContext.getApplicationContext();
        // Same header format as setReportHeader: the source on the first line, device info after
        // it.
        reportHeader = source + "\n" + DeviceInfo.getDeviceInfo();
        deviceInfo = ProcessUtils.getSafeProcessName();

    }

    public static void setReportHeader(String source) {
        reportHeader = source + "\n" + DeviceInfo.getDeviceInfo();
    }

    /**
     * Copies every "crash."-prefixed file in the debug directory to external storage. Each source
     * file is deleted afterwards.
     */
    public static void copyCrashReportsToSdcard(){
        // appContext 在 init 后才有值
        if (CrashReporter.appContext==null) {
            // Lets copying work even when init was never called.
            appContext = AppContext.getAppContext();
        }

        if (TextUtils.isEmpty(CrashReporter.deviceInfo)) {
            deviceInfo = ProcessUtils.getSafeProcessName();
        }

        // Without external storage the crash files stay in the debug directory for a later call.
        if (!StorageUtils.isExternalStorageMounted()) {
            FileLogger.info("no sd card found, do not process bug report");
            return;
        }

        FilenameFilter bugReportFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename!=null && filename.startsWith("crash.");
            }
        };

        // listFiles returns null when the directory cannot be listed; that is checked below, after
        // the target directory is created.
        File[] bugReportFiles = appContext.getDir("debug", Context.MODE_PRIVATE).listFiles(bugReportFilter);

        File sdRoot = Environment.getExternalStorageDirectory();
        File bugReportRoot = new File(sdRoot,"evbenex/bugreport");
        bugReportRoot.mkdirs();
        if (bugReportFiles==null) {
            return;
        }
        byte[] copyBuffer = new byte[2048];
        for (File bugReportFile : bugReportFiles) {
            if (bugReportFile==null || !bugReportFile.exists()) {
                continue;
            }
            FileInputStream inputStream =null;
            FileOutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(bugReportFile);
                File tarFile = new File(bugReportRoot,bugReportFile.getName());
                outputStream = new FileOutputStream(tarFile);

                FileLogger.info("copy bug report: "+bugReportFile.getName()+" to "+bugReportRoot);
                int read ;
                // read returns -1 at end of stream, which ends the loop; a read of 0 bytes writes
                // nothing and loops again.
                do {
                    read = inputStream.read(copyBuffer);
                    if(read>0)
                        outputStream.write(copyBuffer,0,read);
                } while(read>= 0);
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppContext.closeQuietly(inputStream);
                AppContext.closeQuietly(outputStream);
                // The delete sits in finally, so the source file is removed whether or not its
                // copy succeeded.
                bugReportFile.delete();
            }
        }

    }

    public static void writeReport(String type, String hash, String report) {
        // Nothing is written for a null or empty hash or report.
        if(TextUtils.isEmpty(hash) || TextUtils.isEmpty(report)) {
            return;
        }

        PrintWriter informalPrinter = null;
        FileOutputStream fos = null;
        GZIPOutputStream gzipStream = null;
        try {
            // No time or version goes into this name, so a second report with the same type and
            // hash overwrites the first; only type "crash", or one beginning "crash.", gives a
            // name that copyCrashReportsToSdcard picks up.
            String fileName = type + "." + hash + ".log.gz";
            Context appContext = AppContext.getAppContext();
            File fileDir = appContext.getDir("debug", Context.MODE_PRIVATE);
            File file = new File(fileDir, fileName);
            fos = new FileOutputStream(file);
            gzipStream = new GZIPOutputStream(fos);
            informalPrinter = new PrintWriter(gzipStream);
            informalPrinter.println(reportHeader);
            informalPrinter.print(report);
            informalPrinter.flush();
            FileLogger.info("write unhandled exception to: " + file);
        } catch (Throwable ee) {
            ee.printStackTrace();
        } finally {
            // Closing the printer closes the streams it wraps, so the two later calls matter only
            // when the printer was never created.
            AppContext.closeQuietly(informalPrinter);
            AppContext.closeQuietly(gzipStream);
            AppContext.closeQuietly(fos);
        }
    }
}
