package com.pelvino.tritonsdk;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Hardware figures sent with every register and login: the highest clock of the first CPU and the
 * total memory, both in kB as the kernel reports them. 0 when the figure can't be read.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static long getCpuClockSpeed() {
        // A missing file, or text that isn't a number, gives 0.
        return TritonUtil.parseLong(readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", null), 0L);
    }

    public static long getRamSize() {
        String line = readLine("/proc/meminfo", "MemTotal:");
        if (line == null) {
            return 0L;
        }
        // Keeps only the digits: "MemTotal:  3824000 kB" becomes 3824000.
        return TritonUtil.parseLong(line.replaceAll("[^0-9]", ""), 0L);
    }

    /** The first line of the file, or the first one starting with prefix; null when none is read. */
    private static String readLine(String path, String prefix) {
        // Any read error, a missing or unreadable file included, ends in null.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (prefix == null || line.startsWith(prefix)) {
                    return line.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
