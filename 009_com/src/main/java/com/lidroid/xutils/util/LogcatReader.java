/*
 * Background thread that runs a logcat command and reads its output line by line. It appends the
 * lines that contain the process id and "System.out" to AcmeHealth.log, each prefixed with the
 * current time. LogcatHelper creates it, starts it and ends it with stopReading, and the process,
 * reader and file are released in run's finally block.
 */
package com.lidroid.xutils.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 读取本进程的 logcat 输出，将 System.out 行写入日志文件
 */
class LogcatReader extends Thread {
    private BufferedReader reader = null;
    /**
     * Checked before and after each readLine; since readLine blocks, stopReading takes effect only
     * once another line arrives or the output ends.
     */
    private boolean running = true;
    String command = null;
    private String pidFilter;
    private FileOutputStream logStream = null;
    private Process process;
    final LogcatHelper owner;

    public LogcatReader(LogcatHelper helper, String pid, String dir) {
        owner = helper;
        pidFilter = pid;
        try {
            // FileOutputStream without append truncates any earlier log; if opening fails,
            // logStream stays null and lines are read but never written.
            logStream = new FileOutputStream(new File(dir, "AcmeHealth.log"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        command = "logcat *:e *:i | grep \"(" + pidFilter + ")\"";
    }

    public void stopReading() {
        running = false;
    }

    @Override
    public void run() {
        try {
            process = Runtime.getRuntime().exec(command);
            reader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line = null;
            while (running && (line = reader.readLine()) != null) {
                if (!running) {
                    break;
                }
                if (line.length() == 0) {
                    continue;
                }
                Calendar calendar = Calendar.getInstance();
                // The deprecated Date constructor counts years from 1900, hence the subtraction;
                // seconds are not passed, so a line read at 14:05:37 is stamped 14:05:00.
                int year = calendar.get(Calendar.YEAR) - 1900;
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                Date date = new Date(year, month, day, hour, minute);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = format.format(date);
                if (logStream != null && line.contains(pidFilter) & line.contains("System.out")) {
                    logStream.write((time + "  " + line + "\n").getBytes());
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            // Runs on normal end, on stop and on IOException alike, so the logcat process is
            // destroyed and both streams are closed however the loop exits.
            if (process != null) {
                process.destroy();
                process = null;
            }
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                logStream = null;
            }
        }
    }

}
