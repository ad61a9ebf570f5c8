package ru.talriria.util;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small file, process and collection utilities
 */
public class Util {
    public static String readFile(File file) throws IOException {
        return(readStream(new FileInputStream(file)));
    } // readFile
    /**
     * Returns at most max lines; a max of zero or less gives an empty list.
     */
    public static List<String> readFileLines(File file, int max) throws IOException {
        final List<String> result = new ArrayList<String>();
        final BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            // The size check comes first, so no line past max is read.
            while (result.size() < max && (line = reader.readLine()) != null)
                result.add(line);
        } finally {
            close(reader);
        }
        return(result);
    } // readFileLines
    public static void writeFile(File file, String text) throws IOException {
        writeStream(new FileOutputStream(file), text);
    } // writeFile
    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readStream(InputStream is) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = is.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            // Bytes are decoded only at the end, so a multi-byte character split across two reads
            // still comes out whole.
            return(bytes.toString("UTF-8"));
        } finally {
            close(is);
        }
    } // readStream
    /**
     * Writes the text as UTF-8 and closes the stream.
     */
    public static void writeStream(OutputStream os, String text) throws IOException {
        try {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            close(os);
        }
    } // writeStream
    public static void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException exc) {
            // quiet
        }
    } // close
    /**
     * An interrupt ends the sleep early and is dropped.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException exc) {
            // ignore
        }
    } // sleep
    /**
     * Runs a program with its arguments, no shell, and waits; returns its standard output,
     * empty on failure.
     */
    public static String exec(String... command) {
        try {
            final Process process = new ProcessBuilder(command).start();
            // Only standard output is read and returned; standard error is not.
            final String out = readStream(process.getInputStream());
            process.waitFor();
            return(out);
        } catch (IOException | InterruptedException exc) {
            return("");
        }
    } // exec
    public static String execShell(String command) {
        return(exec("sh", "-c", command));
    } // execShell
    /**
     * asMap(k1, v1, k2, v2, ...) keeps the given order.
     */
    @SafeVarargs
    public static <T> Map<T, T> asMap(T... keysAndValues) {
        final Map<T, T> result = new LinkedHashMap<T, T>();
        // With an odd count the last key is dropped: asMap("a", "1", "b") gives {a=1}. A repeated
        // key keeps its first position but takes the later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        return(result);
    } // asMap
    public static <K, V> V getDefault(Map<K, V> map, K key, V defaultValue) {
        final V value = map.get(key);
        // A key that is present but mapped to null also gives defaultValue.
        return((value != null) ? value : defaultValue);
    } // getDefault
    public static String fillStr(String str, int count) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; ++i)
            result.append(str);
        return(result.toString());
    } // fillStr
    public static String shortClassName(String name) {
        // A name with no dot comes back whole, since lastIndexOf returns -1.
        return(name.substring(name.lastIndexOf('.') + 1));
    } // shortClassName
    /**
     * The first desired value that is available, null when none is.
     */
    public static String findValue(List<String> available, String[] desired) {
        // The order of desired sets the priority, not the order of available.
        for (String value : desired) {
            if (available.contains(value))
                return(value);
        }
        return(null);
    } // findValue
    /**
     * The listed value nearest to value from above (up) or from below; value itself when none.
     */
    public static int findValue(List<Integer> values, int value, boolean up) {
        Integer result = null;
        for (Integer v : values) {
            // For values [2, 5, 9] and value 6, up gives 9 and down gives 5. Value 5 gives 5
            // either way, and value 10 with up gives 10.
            if (up ? (v >= value && (result == null || v < result))
                   : (v <= value && (result == null || v > result)))
                result = v;
        }
        return((result != null) ? result : value);
    } // findValue
};
