package ru.talriria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * key=value settings of config.properties in the app's files dir, read at each call
 */
public class Config {
    public static final String FILE_NAME = "config.properties";
    /**
     * A missing or unreadable file gives defaultValue for every key. The file is read again on
     * each call, so edits take effect without a restart.
     */
    public static String get(String key, String defaultValue) {
        final Properties properties = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(new File(Paths.getFilesDir(), FILE_NAME));
            properties.load(is);
        } catch (IOException exc) {
            return(defaultValue);
        } finally {
            Util.close(is);
        }
        return(properties.getProperty(key, defaultValue));
    } // get
};
