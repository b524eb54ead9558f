/*
 * Stand-in for the Log utility of the commercial OSGi framework this bundle was written for;
 * no registry serves it. It holds only the members the bundle calls and hands each message on
 * to the OSGi LogService, or prints it to System.out while none is there or after close().
 */
package com.prosyst.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class Log {
    private final ServiceTracker<LogService, LogService> tracker;
    private final String levelProperty;

    public Log(BundleContext bc) {
        tracker = new ServiceTracker<LogService, LogService>(bc, LogService.class, null);
        tracker.open();
        levelProperty = bc.getProperty("log.level");
    }

    /**
     * @return The framework property "log.level" as a number, or LogService.LOG_INFO if it is unset.
     */
    public int getLogLevel() {
        return (levelProperty != null) ? Integer.parseInt(levelProperty.trim()) : LogService.LOG_INFO;
    }

    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    public void error(String message, Throwable t) {
        log(LogService.LOG_ERROR, message, t);
    }

    public void close() {
        tracker.close();
    }

    private void log(int level, String message, Throwable t) {
        LogService service = tracker.getService();
        if (service != null) {
            service.log(level, message, t);
        } else {
            System.out.println((level == LogService.LOG_ERROR ? "ERROR " : "INFO ") + message);
            if (t != null) t.printStackTrace(System.out);
        }
    }
}
