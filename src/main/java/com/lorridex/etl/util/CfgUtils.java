/*
 * Saves and loads java.util.Properties files and turns each IOException into an
 * UncheckedIOException.
 */
package com.lorridex.etl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class CfgUtils {

    public static void save(Properties props, File file) {
        // Creates any missing parent folders first. The file must have a parent path, since
        // getParentFile returns null for a bare name.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void load(Properties props, File file) {
        try {
            // The stream is handed to the overload below, which closes it. A missing file fails
            // here with FileNotFoundException, rethrown unchecked.
            load(props, new FileInputStream(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Properties load(Properties props, InputStream inputStream) {
        // The given stream is closed after loading, whether loading succeeds or fails.
        try (InputStream in = inputStream) {
            props.load(in);
            return props;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
