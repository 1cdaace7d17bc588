// Stand-in for the activation/licensing and crash-report server of 010_web: refuses every log-in, serial, trial and activation.
package activationserver;

import com.drarovan.web.external.application.ApplicationActivationData;
import com.drarovan.web.external.application.ApplicationService;
import com.drarovan.web.external.application.CouldNotGetActivationFileException;
import com.drarovan.web.external.application.CouldNotRegisterSerialException;
import com.drarovan.web.external.application.CouldNotStartTrialException;
import com.drarovan.web.external.application.CrashReportService;
import com.drarovan.web.external.application.InvalidCrashReportException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Exports ApplicationService and CrashReportService over Spring's HTTP invoker on the loopback
 * address, at /ApplicationService and /CrashReportService. It answers ping and update checks from
 * its list of releases and stores crash reports as files; it grants no session, licence, trial or
 * activation.
 */
public final class ActivationServer
{
    private final HttpServer mServer;

    public ActivationServer(final int port, final File crashReportDir, final List<String> releases) throws IOException
    {
        Files.createDirectories(crashReportDir.toPath());
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String downloads = getUrl() + "download/";
        mServer.createContext("/ApplicationService", export(ApplicationService.class, new LicenseService(releases, downloads)));
        mServer.createContext("/CrashReportService", export(CrashReportService.class, new CrashReports(crashReportDir.toPath())));
        mServer.start();
    }

    private static <T> SimpleHttpInvokerServiceExporter export(final Class<T> serviceInterface, final T service)
    {
        final SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setServiceInterface(serviceInterface);
        exporter.setService(service);
        exporter.afterPropertiesSet();
        return exporter;
    }

    /** Base URL; the services lie at base + their interface's simple name. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop()
    {
        mServer.stop(0);
    }

    /** Arguments: port (default 8010), crash report folder (default target/crash-reports), releases (default 1.0). */
    public static void main(final String[] args) throws IOException
    {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8010;
        final File dir = new File(args.length > 1 ? args[1] : "target/crash-reports");
        final List<String> releases = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of("1.0");
        final ActivationServer server = new ActivationServer(port, dir, releases);
        System.out.println("Activation server stand-in at " + server.getUrl() + "ApplicationService and "
                + server.getUrl() + "CrashReportService, releases " + releases + ", crash reports in " + dir);
    }

    /** Licence side: no log-in succeeds, so no session exists to register, trial or activate with. */
    static final class LicenseService implements ApplicationService
    {
        private final List<String> mReleases;
        private final String mDownloads;

        LicenseService(final List<String> releases, final String downloads)
        {
            mReleases = new ArrayList<String>(releases);
            mReleases.sort(LicenseService::compareReleases);
            mDownloads = downloads;
        }

        private static int compareReleases(final String a, final String b)
        {
            final String[] x = a.split("\\."), y = b.split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++)
            {
                final int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
                if (c != 0) return c;
            }
            return 0;
        }

        private static String major(final String release)
        {
            return release.split("\\.")[0];
        }

        /** The newest release after releaseId (within its major version if sameMajor); empty if none. */
        private Map<APP_SERVICE_PARAM, Object> newest(final OS os, final String releaseId, final boolean sameMajor)
        {
            final Map<APP_SERVICE_PARAM, Object> answer = new EnumMap<APP_SERVICE_PARAM, Object>(APP_SERVICE_PARAM.class);
            for (final String release : mReleases)
            {
                final boolean free = major(release).equals(major(releaseId));
                if (compareReleases(release, releaseId) > 0 && (free || !sameMajor))
                {
                    answer.put(APP_SERVICE_PARAM.UPDATE_RELEASE_ID, release);
                    answer.put(APP_SERVICE_PARAM.UPDATE_IS_FREE, free);
                    answer.put(APP_SERVICE_PARAM.UPDATE_DOWNLOAD_URL, mDownloads + release + "/" + os.name().toLowerCase());
                }
            }
            return answer;
        }

        @Override public Date getCurrentTime() { return new Date(); }

        @Override public Map<APP_SERVICE_PARAM, Object> checkForUpdate(final OS os, final String releaseId) { return newest(os, releaseId, true); }
        @Override public Map<APP_SERVICE_PARAM, Object> checkForUpdate(final byte[] authToken, final byte[] hostId, final OS os, final String releaseId) { return newest(os, releaseId, true); }
        @Override public Map<APP_SERVICE_PARAM, Object> checkForNewVersion(final OS os, final String releaseId) { return newest(os, releaseId, false); }

        @Override public ApplicationActivationData authenticate(final String usernameOrEmail, final String password, final byte[] hostId) { return null; }
        @Override public ApplicationActivationData authenticate(final byte[] authToken, final byte[] hostId) { return null; }
        @Override public ApplicationActivationData resumeSession(final byte[] authToken, final byte[] hostId) { return null; }

        @Override
        public ApplicationActivationData activateHost(final byte[] authToken, final byte[] hostId, final String hostName) throws CouldNotGetActivationFileException
        {
            throw new CouldNotGetActivationFileException("activation refused");
        }

        @Override
        public ApplicationActivationData activateHost(final byte[] authToken, final byte[] hostId, final String hostName, final Map<String, String> hostProperties) throws CouldNotGetActivationFileException
        {
            throw new CouldNotGetActivationFileException("activation refused");
        }

        @Override
        public ApplicationActivationData activateHostForTrial(final byte[] authToken, final byte[] hostId, final int version) throws CouldNotGetActivationFileException
        {
            throw new CouldNotGetActivationFileException("trial activation refused");
        }

        @Override
        public ApplicationActivationData registerSerial(final byte[] authToken, final byte[] hostId, final String serial) throws CouldNotRegisterSerialException
        {
            throw new CouldNotRegisterSerialException("serial refused");
        }

        @Override
        public ApplicationActivationData startTrial(final byte[] authToken, final byte[] hostId, final int version) throws CouldNotStartTrialException
        {
            throw new CouldNotStartTrialException("trial refused");
        }

        @Override public int getAvailableActivations(final byte[] authToken, final byte[] hostId) { return 0; }
        @Override public boolean isTrialExpired(final byte[] authToken, final byte[] hostId, final int version) { return true; }
        @Override public int getTrialDaysLeft(final byte[] authToken, final byte[] hostId, final int version) { return 0; }
        @Override public boolean runTemporarySession(final byte[] authToken, final byte[] hostId) { return false; }
        @Override public void stopTemporarySession(final byte[] authToken, final byte[] hostId) { }
    }

    /** Stores each report whole as a new file in the folder. */
    static final class CrashReports implements CrashReportService
    {
        private final Path mDir;

        CrashReports(final Path dir)
        {
            mDir = dir;
        }

        @Override
        public void reportCrash(final byte[] crashReport) throws InvalidCrashReportException
        {
            reportCrashAsStream(new ByteArrayInputStream(crashReport));
        }

        @Override
        public void reportCrashAsStream(final InputStream is) throws InvalidCrashReportException
        {
            try
            {
                final Path report = Files.createTempFile(mDir, "crash-", ".report");
                if (Files.copy(is, report, StandardCopyOption.REPLACE_EXISTING) == 0)
                {
                    Files.delete(report);
                    throw new InvalidCrashReportException("empty crash report");
                }
            }
            catch (final IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }
}
