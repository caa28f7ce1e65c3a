/*
 * Keeps one parsed YAML configuration per relative path under the plugin's data folder, creating
 * and loading the file on first request and serving the cached object after that. Saves are queued
 * on a single daemon I/O thread, so writes run off the caller's thread and one after another in
 * submission order. Callers read and edit the cached configuration and pass a configuration to
 * saveAsync. shutdown gives queued saves time to finish before the plugin stops.
 */
package com.fenvonix.lifestealessentials.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Centralized data persistence with async YAML saving and in-memory caching.
 */
public class DataManager {

    private final JavaPlugin plugin;
    private final ExecutorService ioExecutor;
    /**
     * Keyed by the relative path exactly as given; the file map lets saves reuse the File that was
     * resolved at load time.
     */
    private final Map<String, FileConfiguration> dataCache = new ConcurrentHashMap<>();
    private final Map<String, File> fileCache = new ConcurrentHashMap<>();

    public DataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // A daemon thread cannot keep the JVM alive, and having one thread serializes all writes.
        this.ioExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AioLS-IO");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Get a data file, loading from disk if not cached.
     */
    public FileConfiguration getDataFile(String relativePath) {
        // Lock-free fast path; only a cache miss enters the synchronized loader, which checks the
        // cache again.
        FileConfiguration cached = dataCache.get(relativePath);
        if (cached != null) return cached;
        return loadDataFile(relativePath);
    }

    /**
     * Load a data file from disk (creating it if missing) unless it is already cached.
     */
    public synchronized FileConfiguration loadDataFile(String relativePath) {
        // Checked again under the lock so that two threads missing at the same moment load the
        // file only once.
        FileConfiguration cached = dataCache.get(relativePath);
        if (cached != null) return cached;

        File file = new File(plugin.getDataFolder(), relativePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // A creation failure is only logged, and loading still goes ahead on the same
                // path.
                plugin.getLogger().severe("Failed creating data file " + relativePath + ": " + e.getMessage());
            }
        }

        FileConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        dataCache.put(relativePath, yaml);
        fileCache.put(relativePath, file);
        return yaml;
    }

    /**
     * Save a data file asynchronously to prevent blocking the main thread.
     */
    public CompletableFuture<Void> saveAsync(String relativePath, FileConfiguration clonedConfig) {
        // A path that is saved before it was ever loaded still resolves to its file under the data
        // folder.
        File file = fileCache.computeIfAbsent(relativePath,
                rp -> new File(plugin.getDataFolder(), rp));
        return CompletableFuture.runAsync(() -> {
            try {
                clonedConfig.save(file);
            } catch (IOException e) {
                plugin.getLogger().severe("Async save failed for " + relativePath + ": " + e.getMessage());
                // Rethrown so the returned future completes exceptionally and callers can react to
                // the failure.
                throw new UncheckedIOException(e);
            }
        }, ioExecutor);
    }

    /**
     * Graceful shutdown of the I/O executor.
     */
    public void shutdown() {
        ioExecutor.shutdown();
        try {
            // Queued saves get up to 10 seconds to finish; after that, running work is interrupted
            // and saves that have not started are dropped.
            if (!ioExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            ioExecutor.shutdownNow();
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
