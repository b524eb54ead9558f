package fs.bundles.monitor;

import com.prosyst.util.ref.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/**
 * Installs each new {@link #FILTER} compatible file found into the {@link #dir} and uninstalls a bundle whose location
 * is the same as the location of a previously removed file.
 */
class Monitor implements Runnable {   
    /**
     * Logging
     */
	LogService logservice;
  	Log log;
  	int log_level;
	
    /**
     * Filter for the monitor
     */
    private static final FilenameFilter FILTER = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".jar");
        }
    };
    private final BundleContext bc;
    private final File dir;
    private final long interval;
    /**
     * A null value marks a file whose install failed. It stays recorded, so it is not retried on
     * each poll until it leaves the directory.
     */
    private Map<File, Bundle> monitored = new HashMap<File, Bundle>();
    private volatile boolean running;

    public Monitor(BundleContext bc, File toMonitor, long time) {
        this.dir = toMonitor;
        this.interval = time;
        this.bc = bc;
        // Set here, not in run(), so terminate() can close the log and stop the loop before the
        // thread has run.
        log = new Log(bc);
        log_level = log.getLogLevel();
        running = true;
    }

    public String toString() {
        return "Bundles Monitor thread for: " + dir + " at poll interval " + interval;
    }

    public void run() {
        while (running) {
            try {
                // Sleeping comes first, so the first scan happens one interval after start. After
                // an interrupt, one more scan still runs before running is re-checked.
                Thread.sleep(interval);
            } catch (InterruptedException ignore) {
            }
            // While the directory is missing, installed bundles are left as they are.
            if (!dir.isDirectory()) {
                if (log_level >= LogService.LOG_ERROR) log.error("Directory " + dir + " does not exist", null);
                continue;
            }
            // Only names ending in ".jar" are listed, matched with case.
            List<File> files = Arrays.asList(dir.listFiles(FILTER));
            installNewBundles(files);
            removeDeletedBundles(files);
        }
    }

    /**
     * Attempts to install all matching files in the specified directory.
     * @param files The files currently in the directory.
     */
    private void installNewBundles(List<File> files) {
        for (File f : files) {
            if (!monitored.containsKey(f)){
                Bundle b = null;
                try {
                    if (log_level >= LogService.LOG_INFO) log.info("Found new bundle " + f + ", attempt to install");
                    // Files are tracked by their File key, not by this location string.
                    b = bc.installBundle("file:///" + f.getAbsolutePath(), null);
                    if (log_level >= LogService.LOG_INFO) log.info("Installed: " + b.getSymbolicName());
                } catch (Exception err) {
                	if (log_level >= LogService.LOG_ERROR) log.error("Failed to install bundle: " + f, null);
                    err.printStackTrace();
                }
                monitored.put(f, b);
            }
        }
    }

    /**
     * Attempts to uninstall all removed files by checking if they were previously installed,
     * i.e. they are in {@link #monitored}
     * @param files The new files.
     */
    private void removeDeletedBundles(List<File> files) {
        // Removal goes through the iterator so the map can change while it is being walked.
        for (Iterator<File> it = monitored.keySet().iterator(); it.hasNext();) {
            File f = it.next();
            if (!files.contains(f)) {
                Bundle b = monitored.get(f);
                if (b != null) {
                    try {
                    	if (log_level >= LogService.LOG_INFO) log.info("Monitored bundle " + b + " file deleted, attempt uninstall");
                        b.uninstall();
                    } catch (Exception err) {
                    	if (log_level >= LogService.LOG_ERROR) log.error("Failed to uninstall bundle: " + b.getLocation(), null);
                        err.printStackTrace();
                    }
                }
                // The entry is dropped even when uninstall failed.
                it.remove();
            }
        }
    }

    void terminate() {
    	log.close();
        // running is volatile, so the polling thread sees this write.
        running = false;
    }
}
