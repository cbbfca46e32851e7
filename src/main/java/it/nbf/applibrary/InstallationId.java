/*
 * Gives the app installation a stable identifier. The first call writes a random UUID to an
 * INSTALLATION file in the app's files directory if none exists, then reads the file back and
 * caches the result in a static field, so later calls never touch the disk. The method is
 * synchronized, so concurrent first calls cannot both write a new id. Any I/O failure is rethrown
 * as RuntimeException.
 */
package it.nbf.applibrary;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    public synchronized static String getInstallationId(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()){
                    writeIdFile(installation);
                }
                sID = readIdFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readIdFile(File installation) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
            // Reads the whole file into one string with the platform charset; a UUID is plain
            // ASCII, so the text written comes back unchanged.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        }
    }

    private static void writeIdFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
