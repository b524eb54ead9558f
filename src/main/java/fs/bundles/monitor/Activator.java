package fs.bundles.monitor;

import com.prosyst.util.ref.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

/**
 * Listens for configuration updates for the bundles monitor and starts the {@link Monitor}
 * thread with the latest configuration. Only one {@link Monitor} thread can be running at any
 * given time.
 */
public class Activator implements BundleActivator, ManagedService
{
    /**
     * Default poll interval between 2 scans for modified files. This value is used if no
     * {@link #POLL_INTERVAL} is configured.
     */
    private static final long DEFAULT_POLL_INTERVAL = 30000;
    /**
     * Default location for the directory where the monitored bundles should be placed. This value is used
     * if neither the storage directory command nor the {@link #DIRECTORY_LOCATION} property provides one.
     */
    private static final String DEFAULT_DIRECTORY = "../../../configurable";

	/**
	 * Configuration PID under which this ManagedService receives its properties.
	 */
	private static final String PID = "fs.bundles.monitor";
	private static final String DIRECTORY_LOCATION = "location";
	private static final String POLL_INTERVAL = "interval";

    /**
     * Lock that keeps start(), stop() and updated() from changing the Monitor thread at once.
     */
    private final Object monitor;

    private ServiceRegistration cfgReg;
    private BundleContext bc;
    
    /**
     * Logging
     */
    LogService logservice;
  	Log log;
  	int log_level;

    /**
     * Constructor.
     */
    public Activator() {
        monitor = new Object();
    }

    /**
     * The BundleActivator start method implementation. Starts the {@link Monitor}
     * thread if it is not already started and registers a {@link ManagedService} service.
     * @param context The BundleContext.
     */
    public void start(BundleContext context) throws Exception {
    	log = new Log(context);
        log_level = log.getLogLevel();
        if (log_level >= LogService.LOG_INFO) log.info("Activator start called");
    	bc = context;
        Dictionary props = new Hashtable();
        props.put(Constants.SERVICE_PID, PID);
        // Registering makes updated() callable from this point, possibly before the block below
        // runs.
        cfgReg = context.registerService(ManagedService.class.getName(), this, props);
        // Holds the same lock as updated(). If ConfigAdmin already delivered a configuration on
        // its own thread, monitorThread is set and no default thread is started.
        synchronized (monitor) {
            if (monitorThread == null) {
                File monitoredDir = getDirectory(DEFAULT_DIRECTORY);
                task = new Monitor(bc, monitoredDir, DEFAULT_POLL_INTERVAL);
                monitorThread = new Thread(task, task.toString());
                monitorThread.start();
                if (log_level >= LogService.LOG_INFO) log.info("Monitor start called");
            }
        }
    }

    /**
     * Stops the {@link Monitor} thread (if running) and unregisters the {@link ManagedService}
     * service (if listening).
     * @param context The BundleContext.
     */
    public void stop(BundleContext context) throws Exception {
        if (cfgReg != null) {
            cfgReg.unregister();
        }
        // Holds the same lock as updated(), so a Monitor that an updated() under way starts is
        // stopped here too.
        synchronized (monitor) {
            if (monitorThread != null) {
                task.terminate();
                monitorThread.interrupt();
                monitorThread = null;
            }
        }
    }

    /**
     * The {@link ManagedService#updated(Dictionary)} method implementation.
     * Stops the running {@link Monitor} thread, if any, and starts a new one with the new configuration.
     * @param props The new configuration received from the ConfigAdmin service. If null, the configuration has been removed.
     */
    public void updated(Dictionary props) throws ConfigurationException {
        synchronized (monitor) {
        	if (log_level >= LogService.LOG_INFO) log.info("Receiving new configuration");
              String storageDirectory = config();
              
            // Null props means the configuration was removed, so the directory falls back to the
            // command output or DEFAULT_DIRECTORY.
            String dirStr = (props != null) ? (String) props.get(DIRECTORY_LOCATION) : null;
            if (dirStr != null) dirStr = dirStr.trim();
             // The output of the storage directory command wins over the configured property
             // whenever it prints a line. For example, a "location" of "/data" with the command
             // printing "/mnt/b" gives "/mnt/b". The property is used only when the command yields
             // null.
             dirStr = (storageDirectory != null) ? storageDirectory : dirStr;
             dirStr = (dirStr != null) ? dirStr : DEFAULT_DIRECTORY;
            File monitoredDir = getDirectory(dirStr);
            // Null comes back for an empty string or a path naming an existing file. A path that
            // does not exist yet is accepted.
            if (monitoredDir == null) {
                throw new ConfigurationException(DIRECTORY_LOCATION, "The value points to an existing file: " + dirStr);
            }
            if (log_level >= LogService.LOG_INFO) log.info("New monitor directory: " + monitoredDir);
            // The interval must be stored as a Long; any other type fails this cast.
            Long configuredInterval = (props != null) ? (Long) props.get(POLL_INTERVAL) : null;
            long interval = (configuredInterval != null) ? configuredInterval.longValue() : DEFAULT_POLL_INTERVAL;
            // Both checks throw before the running thread is touched, so a rejected configuration
            // leaves the current Monitor polling with its old settings.
            if (interval <= 0) {
                throw new ConfigurationException(POLL_INTERVAL, "Value must be positive integer " + interval);
            }
            if (log_level >= LogService.LOG_INFO) log.info("New poll interval: " + interval);
            // The old thread is told to stop and interrupted so it leaves its sleep early instead
            // of waiting out the old interval. The new thread starts right after.
            if (monitorThread != null) {
                task.terminate();
                monitorThread.interrupt();
            }
            task = new Monitor(bc, monitoredDir, interval);
            monitorThread = new Thread(task, task.toString());
            monitorThread.start();
        }   
    }
    private Thread monitorThread;
    private Monitor task;

    private File getDirectory(String location) {
        if (location.length() == 0) {
            return null;
        }
        File dir = new File(location);
        if (dir.isFile()) {
            return null;
        }
        // A missing directory is still returned. The Monitor logs an error on each poll until it
        // appears.
        if (!dir.isDirectory()) {  // may not be created yet
            if (log_level >= LogService.LOG_INFO) log.info("Directory " + dir + " does not exist, but if it is created later it will be used by the monitor");
        }
        return dir;
    }
    
    /**
     * Reads the monitored directory location from the output of the "uci get osgi.storage_dir" command.
     * @return The first output line, or null if the command could not be run.
     */
    public String config(){ 
    	String bundleLocation = null;
    	
    	  try{
 	    		Process p = Runtime.getRuntime().exec("uci get osgi.storage_dir");
 	    	
 			    BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
 			   
 			    BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
 			    
 			    System.out.println("Here is the standard output of the command:\n");
 			    
 			    // Only the first output line is used. Null means the command printed nothing.
 			    bundleLocation = stdInput.readLine();
 			    stdInput.close();
 			    stdError.close();
 			    
 				     if (log_level >= LogService.LOG_INFO) log.info("Bundle Location: " + bundleLocation);
 			    	}
 			    	
        		  catch (IOException e) {
 			    	// A command that cannot be run leaves the result null, so the configured or
 			    	// default location is used.
 			    	if (log_level >= LogService.LOG_INFO) log.info("Encounter IO Exception: " + e);
			  }
		return bundleLocation;
    }
}
