/*
 * Loads a bundled native library for the running OS and CPU by copying it from the class path into
 * a temporary file and passing that file to System.load. The resource name is the library name
 * plus a CPU suffix plus the OS extension, for example foo_x64.so on amd64 Linux. Before
 * extracting, earlier copies in the temp directory are deleted. loadedLibraries, guarded by LOCK,
 * records each loaded name so later calls return at once.
 */
package nn.pp.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;

public class NativeLoader {
    /**
     * Windows, Linux and macOS map to .dll, .so and .dylib; other systems throw IOException with a
     * translated message.
     */
    static String getLibraryExtension() throws IOException {
        if (nn.pp.text.Platform.isWindows()) {
            return ".dll";
        } else if (nn.pp.text.Platform.isLinux()) {
            return ".so";
        } else if (nn.pp.text.Platform.isMac()) {
            return ".dylib";
        } else {
            throw new IOException(nn.pp.text.Localization.translate("Not supported by Operating System"));
        }
    }

    private static File extractToTempFile(String name, InputStream in) throws IOException {
        // The prefix is name-yyyyMMdd-HHmmss- and createTempFile adds a random part, so each run
        // gets a new file whose name still starts with the library name for the next run's cleanup
        // to find.
        File out = File.createTempFile(name + "-" + getCurrentDateString() + "-", getLibraryExtension());
        // The file is removed when the JVM exits normally.
        out.deleteOnExit();

        FileOutputStream o = new FileOutputStream(out);
        byte[] buf = new byte[4096];
        int totalBytes = 0;
        int bytes = 0;
        while ((bytes = in.read(buf)) != -1) {
            o.write(buf, 0, bytes);
            totalBytes += bytes;
        }
        o.close();
        // Closes the caller's stream too, so the stream belongs to this method once passed in.
        in.close();

        StringBuilder bi = new StringBuilder();
        bi.append("Downloaded ");
        bi.append(totalBytes);
        bi.append(" bytes of native code to ");
        bi.append(out.getCanonicalPath());
        bi.append(".");

        return out;
    }

    private static Object LOCK = new Object();
    private static HashMap<String, File> loadedLibraries = new HashMap<>();

    /**
     * The map is checked under LOCK, but the lock is released while extracting, so two threads may
     * both extract; the second check below lets only one of them call System.load for a name.
     */
    public static void loadLibrary(String libName) throws IOException {
        ClassLoader loader = NativeLoader.class.getClassLoader();

        synchronized (LOCK) {
            if (loadedLibraries.get(libName) != null) {
                return;
            }
        }

        // Remove copies left in the temp directory by earlier runs
        String path = System.getProperty("java.io.tmpdir");
        File dir = new File(path);
        File[] list = dir.listFiles(new PrefixFilter(libName));
        for (int i = 0; i < list.length; ++i) {
            list[i].delete();
        }

        String suffix = null;
        StringBuilder name = new StringBuilder().append(libName);
        // The first matching CPU check wins; any other CPU throws before the resource lookup.
        if (nn.pp.text.Platform.isX86()) {
            suffix = "_x86";
        } else if (nn.pp.text.Platform.isAmd64()) {
            suffix = "_x64";
        } else if (nn.pp.text.Platform.isArm32()) {
            suffix = "_arm";
        } else if (nn.pp.text.Platform.isArm64()) {
            suffix = "_arm64";
        } else {
            throw new IOException(nn.pp.text.Localization.translate("Not supported by Operating System"));
        }
        name.append(suffix);
        name.append(getLibraryExtension());
        // ClassLoader resource names are relative to the class path root, so the library must sit
        // at the root of a jar or directory.
        URL url = loader.getResource(name.toString());
        if (url == null) {
            throw new IOException(nn.pp.text.Localization.translate("Library not found"));
        }

        File tempFile = null;
        URLConnection connection = url.openConnection();
        connection.connect();
        tempFile = extractToTempFile(libName, connection.getInputStream());

        synchronized (LOCK) {
            if (loadedLibraries.get(libName) == null) {
                try {
                    System.load(tempFile.getCanonicalPath().trim());
                } catch (Throwable e) {
                    // Any load failure, including UnsatisfiedLinkError, becomes an IOException and
                    // the name is not recorded, so a later call tries again.
                    throw new IOException(e);
                }
                loadedLibraries.put(libName, tempFile);
            }
        }
    }

    /**
     * Builds yyyyMMdd-HHmmss with two-digit padding. Calendar.MONTH counts from 0, hence the +1,
     * and a month value of 3 is written as 03.
     */
    private static String getCurrentDateString() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        String date = "";

        date += year;
        if (month < 10) {
            date += "0";
        }
        date += month;
        if (day < 10) {
            date += "0";
        }
        date += day;

        date += "-";

        if (hour < 10) {
            date += "0";
        }
        date += hour;
        if (minute < 10) {
            date += "0";
        }
        date += minute;
        if (second < 10) {
            date += "0";
        }
        date += second;

        return date;
    }

}
