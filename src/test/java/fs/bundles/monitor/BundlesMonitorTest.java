/*
 * Runs the monitor bundle in a fresh OSGi framework for each test and drives it through
 * ConfigurationAdmin or its ManagedService. It observes the monitor only from outside: through the
 * set of installed bundles, and through the names of live threads, which carry the watched
 * directory and the poll interval. The framework and ctx fields are filled by startFramework
 * before each test and released by stopFramework after it. Checks poll through await, which fails
 * after five seconds; awaitMonitor demands exactly one monitor thread, so a leftover monitor fails
 * it too.
 */
package fs.bundles.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Runs the built bundle in an embedded Felix with the Felix ConfigAdmin and Log that target/bundle holds.
 */
class BundlesMonitorTest {
    /**
     * Picks only the ManagedService registered under the monitor's PID.
     */
    private static final String FILTER = "(service.pid=fs.bundles.monitor)";
    /**
     * Directory the monitor watches when no configuration exists, paired in the tests with a 30000
     * ms interval.
     */
    private static final String DEFAULT_DIRECTORY = "../../../configurable";
    @TempDir File tmp;
    private Framework framework;
    private BundleContext ctx;

    @BeforeEach
    void startFramework() throws Exception {
        // Uses the first FrameworkFactory on the classpath and a per-test bundle cache; exporting
        // org.osgi.service.cm from the system bundle lets bundles resolve the same cm classes the
        // test loads.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, new File(tmp, "cache").toString(),
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0"));
        framework.start();
        ctx = framework.getBundleContext();
        // Needs the felix.home system property; gogo shell bundles are left out.
        for (File f : new File(System.getProperty("felix.home"), "bundle").listFiles()) {
            if (!f.getName().contains("gogo")) ctx.installBundle(f.toURI().toString());
        }
        // Starting only after every bundle is installed lets each resolve against the others
        // regardless of file order.
        for (Bundle b : ctx.getBundles()) b.start();
    }

    @AfterEach
    void stopFramework() throws Exception {
        framework.stop();
        // The wait is bounded and its result is not checked, so a slow shutdown does not fail the
        // test.
        framework.waitForStop(10000);
    }

    @Test
    void startRegistersManagedServiceAndRunsMonitorUntilStop() throws Exception {
        // Before any configuration, exactly one ManagedService with the monitor's PID must be
        // registered.
        assertEquals(1, ctx.getServiceReferences(ManagedService.class, FILTER).size());
        awaitMonitor(DEFAULT_DIRECTORY, 30000);
        Bundle monitor = Arrays.stream(ctx.getBundles()).filter(b -> b.getSymbolicName().equals("fs.bundles.monitor")).findFirst().get();
        // A stop that comes right after start meets a Monitor whose thread has not run yet.
        for (int i = 0; i < 50; i++) {
            monitor.stop();
            monitor.start();
        }
        // The final stop must unregister the service at once, while monitor threads may take a
        // moment to end.
        monitor.stop();
        assertTrue(ctx.getServiceReferences(ManagedService.class, FILTER).isEmpty());
        await(() -> monitors().isEmpty());
    }

    @Test
    void installsDroppedJarsAndUninstallsRemovedOnes() throws Exception {
        configure(tmp, tmp);
        bundle(new File(tmp, "a.jar"), "test.a");
        bundle(new File(tmp, "b.jar"), "test.b");
        // A file without the jar suffix must be ignored.
        bundle(new File(tmp, "c.txt"), "test.c");
        await(() -> installed("test.a") && installed("test.b"));
        assertFalse(installed("test.c"));
        // Removing the file must lead to uninstalling only that bundle.
        assertTrue(new File(tmp, "a.jar").delete());
        await(() -> !installed("test.a"));
        assertTrue(installed("test.b"));
    }

    @Test
    void failedInstallIsNotRetriedWhileTheFileStays() throws Exception {
        configure(tmp, tmp);
        File jar = new File(tmp, "bad.jar");
        // Plain text under a jar name, so installing it fails.
        Files.write(jar.toPath(), "no bundle".getBytes());
        // Each sleep spans several 100 ms polls, so the monitor sees every state in between.
        Thread.sleep(500);
        // A valid bundle under the same name must stay ignored while the file exists.
        bundle(jar, "test.bad");
        Thread.sleep(500);
        assertFalse(installed("test.bad"));
        // Deleting the file clears the remembered failure, so the rewritten jar installs.
        assertTrue(jar.delete());
        Thread.sleep(500);
        bundle(jar, "test.bad");
        await(() -> installed("test.bad"));
    }

    @Test
    void rejectedConfigurationKeepsTheRunningMonitor() throws Exception {
        configure(tmp, tmp);
        ManagedService service = ctx.getService(ctx.getServiceReferences(ManagedService.class, FILTER).iterator().next());
        File file = new File(tmp, "file");
        assertTrue(file.createNewFile());
        // Each row holds location, interval and the property the exception must name: a zero
        // interval fails on interval, a plain file or an empty string on location.
        for (Object[] bad : new Object[][] {{tmp, 0L, "interval"}, {file, 100L, "location"}, {"", 100L, "location"}}) {
            ConfigurationException e = assertThrows(ConfigurationException.class, () -> service.updated(props(bad[0], bad[1])));
            assertEquals(bad[2], e.getProperty());
        }
        // After all three rejections, the single monitor still watches tmp at 100 ms.
        awaitMonitor(tmp.toString(), 100);
    }

    @Test
    void missingLocationIsUsedOnceCreatedAndRemovedConfigurationRestoresDefaults() throws Exception {
        File later = new File(tmp, "later");
        // The directory does not exist yet, but a monitor thread for it must already run.
        configure(later, later);
        assertTrue(later.mkdir());
        bundle(new File(later, "l.jar"), "test.later");
        await(() -> installed("test.later"));
        // Deleting the configuration must bring back the default directory and interval.
        configurationAdmin().getConfiguration("fs.bundles.monitor", null).delete();
        awaitMonitor(DEFAULT_DIRECTORY, 30000);
    }

    @Test
    void storageDirectoryFromUciWinsOverLocation() throws Exception {
        // Needs the UCI_CONFIG_DIR environment variable; the file osgi holds osgi.storage_dir.
        File a = new File(tmp, "a"), b = new File(tmp, "b"), uci = new File(System.getenv("UCI_CONFIG_DIR"), "osgi");
        assertTrue(a.mkdir() && b.mkdir());
        uci.getParentFile().mkdirs();
        Files.write(uci.toPath(), ("osgi.storage_dir=" + b + "\n").getBytes());
        try {
            // Location a is configured, yet the monitor must watch b, named in the osgi file.
            configure(a, b);
            bundle(new File(a, "a.jar"), "test.a");
            bundle(new File(b, "b.jar"), "test.b");
            await(() -> installed("test.b"));
            assertFalse(installed("test.a"));
        } finally {
            // Removing the file lets the later update fall back to location.
            Files.delete(uci.toPath());
        }
        configure(a, a);
        await(() -> installed("test.a"));
    }

    private ConfigurationAdmin configurationAdmin() {
        return ctx.getService(ctx.getServiceReference(ConfigurationAdmin.class));
    }

    /** Sets location and a 100 ms interval through ConfigurationAdmin, then waits for a monitor on the watched directory. */
    private void configure(File location, File watched) throws Exception {
        configurationAdmin().getConfiguration("fs.bundles.monitor", null).update(props(location, 100L));
        awaitMonitor(watched.toString(), 100);
    }

    private static Hashtable<String, Object> props(Object location, Object interval) {
        Hashtable<String, Object> props = new Hashtable<>();
        // The location is always sent as a string, so File and "" both work; the interval goes in
        // unchanged.
        props.put("location", location.toString());
        props.put("interval", interval);
        return props;
    }

    /** Writes a bundle jar under a name the monitor skips and renames it, so it is never read half written. */
    private static void bundle(File target, String symbolicName) throws Exception {
        // The temporary .part name sits beside the target, so the rename stays on one file system.
        File part = new File(target.getParentFile(), symbolicName + ".part");
        // Closing the stream leaves a jar holding only this manifest.
        new JarOutputStream(new FileOutputStream(part), new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n"
                + "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\n").getBytes()))).close();
        // REPLACE_EXISTING lets a valid bundle take over bad.jar.
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private boolean installed(String symbolicName) {
        // Calling equals on the argument keeps bundles without a symbolic name from throwing.
        return Arrays.stream(ctx.getBundles()).anyMatch(b -> symbolicName.equals(b.getSymbolicName()));
    }

    private static Set<String> monitors() {
        // Scans every thread in the JVM by name prefix.
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
                .filter(n -> n.startsWith("Bundles Monitor thread for: ")).collect(Collectors.toSet());
    }

    /** Waits until the only monitor thread left is the one for this directory and interval. */
    private static void awaitMonitor(String dir, long interval) throws Exception {
        // For example "Bundles Monitor thread for: /tmp/x at poll interval 100".
        Set<String> expected = Set.of("Bundles Monitor thread for: " + dir + " at poll interval " + interval);
        await(() -> monitors().equals(expected));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Checks every 50 ms; once 5000 ms pass with the condition still false, the assertion
        // fails.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
