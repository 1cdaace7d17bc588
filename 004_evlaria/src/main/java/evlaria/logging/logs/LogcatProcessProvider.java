/*
 * Collects a bounded text dump of selected log tags: extractLogs asks openLogs to start a logcat
 * process, reads its standard output line by line, then closes the reader and destroys the
 * process. Failures come back as a fixed message or an empty string, never as an exception.
 */
package evlaria.logging.logs;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Pattern;

public class LogcatProcessProvider
{
	@NonNull
	public String extractLogs()
	{
		try
		{
			//fetch the log records
			Process process;
			// Null means exec threw inside openLogs; the caller then gets an empty string, not the
			// error message.
			if ((process = openLogs("-d")) == null)
			{
				return "";
			}

			StringBuilder log =  new StringBuilder();
			Scanner scanner = new Scanner(process.getInputStream());
			// Stops at 200 lines, so a longer dump is cut and only its first 200 lines are kept.
			for (int logEntriesExtracted = 0; scanner.hasNextLine() && logEntriesExtracted < 200 ; logEntriesExtracted++)
			{
				log.append(scanner.nextLine()).append("\n");
			}
			scanner.close();
			process.destroy();
			return log.toString();

		} catch (Throwable e)
		{
			Log.e("LogcatProcessProvider", "error generating logcat log", e);
			return "error generating logcat log";
		}
	}

	public Process openLogs(@NonNull String outputMode)
	{
		try {

			// outputMode goes right after the command name; -d, as passed by extractLogs, makes
			// logcat print its buffer and exit, which lets the read loop reach end of input.
			String cmd = "logcat " + outputMode + " time " +
					"ApiManager:V HttpHandler:V RequestQueueService:D" + " " +
					"FCMIntentService:D" + " " +
					"WebsocketClient:V io.socket:W" + " " +
					"ARRemover:D ARRequester:D ARManager:D ActivityRecognition:D" + " " +
					"GeofenceReceiverService:I GeofenceEventHandler:V GeofenceManager:V SmartAlertAlgorithm:D HomeGeofenceManager:I" + " " +
					"LocationHandler:I SimpleLocationReporter:D DistanceMonitor:I SpeedMonitor:D" + " " +
					"BringgApp:I" + " " +
					"*:S" + " " + //silence EVERYTHING else
					"*:E ErrorManager:W"; //let errors bubble up

			return Runtime.getRuntime().exec(cmd);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Groups are the timestamp before its milliseconds, the level letter, the tag and the message.
	 */
	public final Pattern LOG_ENTRY_PATTERN = Pattern.compile("(.*?)\\.\\d{3} ([VDIWE])/(.*?): (.*)");
}
