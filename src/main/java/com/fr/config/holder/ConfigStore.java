package com.fr.config.holder;

import com.fr.config.Configuration;
import com.fr.config.Identifier;
import com.fr.config.utils.UniqueKey;
import com.fr.workspace.WorkContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The configuration store: a folder (system property {@code fr.config.dir}, default
 * {@code config-store} in the work directory) with one file per namespace, holding the
 * Java-serialized map of identifier to holder value. A UniqueKey value is kept as its class name
 * and its own holder values. A configuration without a file has its default values.
 * <p>
 * Several nodes may share the folder. Every read of a holder compares the file with the contents
 * this node last read or wrote and loads it again when it differs. Writes run as transactions
 * under a lock of this JVM and a file lock on the folder, and replace a file in one rename, so a
 * reader sees either the old or the new contents.
 */
public final class ConfigStore {

    private static final String DIR_PROPERTY = "fr.config.dir";
    private static final String SUFFIX = ".ser";

    private static final ReentrantLock LOCK = new ReentrantLock();
    private static FileChannel lockChannel;
    private static FileLock fileLock;
    /**
     * The configurations changed in the running transaction.
     */
    private static final List<Configuration> DIRTY = new ArrayList<Configuration>();
    /**
     * Every loaded configuration with the stored form of its values when made, and with the file
     * contents it last read or wrote. Guarded by the class monitor.
     */
    private static final Map<Configuration, byte[]> DEFAULTS = new IdentityHashMap<Configuration, byte[]>();
    private static final Map<Configuration, byte[]> SEEN = new IdentityHashMap<Configuration, byte[]>();

    private ConfigStore() {
    }

    /**
     * Binds the holders of the configuration to it and loads its values from the store.
     */
    public static void load(Configuration configuration) {
        for (Conf<?> conf : holders(configuration).values()) {
            conf.owner = configuration;
        }
        synchronized (ConfigStore.class) {
            DEFAULTS.put(configuration, form(configuration));
        }
        refresh(configuration);
    }

    /**
     * Loads the configuration again when its file (its defaults when there is none) differs from
     * what it last read or wrote.
     */
    static synchronized void refresh(Configuration configuration) {
        Path file = file(configuration);
        try {
            byte[] data = Files.exists(file) ? Files.readAllBytes(file) : DEFAULTS.get(configuration);
            if (!Arrays.equals(data, SEEN.get(configuration))) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                    apply(configuration, (Map<String, Object>) in.readObject());
                }
                SEEN.put(configuration, data);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read configuration " + file, e);
        }
    }

    /**
     * Starts a transaction, or joins the one the current thread runs. The outermost one locks the
     * store folder against other nodes.
     */
    public static void begin() {
        LOCK.lock();
        if (LOCK.getHoldCount() == 1) {
            try {
                Path dir = dir();
                Files.createDirectories(dir);
                lockChannel = FileChannel.open(dir.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                fileLock = lockChannel.lock();
            } catch (IOException e) {
                closeLock();
                LOCK.unlock();
                throw new IllegalStateException("Cannot lock configuration store " + dir(), e);
            }
        }
    }

    /**
     * Adds the configuration to the running transaction, up to date with the store.
     */
    public static void mark(Configuration configuration) {
        refresh(configuration);
        if (!DIRTY.contains(configuration)) {
            DIRTY.add(configuration);
        }
    }

    /**
     * Ends a transaction. The outermost one writes the configurations it changed when it
     * succeeded, else loads them again from the store, and unlocks the folder.
     */
    public static void end(boolean success) {
        try {
            if (LOCK.getHoldCount() == 1) {
                for (Configuration configuration : DIRTY) {
                    if (success) {
                        save(configuration);
                    } else {
                        synchronized (ConfigStore.class) {
                            SEEN.remove(configuration);
                        }
                        refresh(configuration);
                    }
                }
            }
        } finally {
            if (LOCK.getHoldCount() == 1) {
                DIRTY.clear();
                closeLock();
            }
            LOCK.unlock();
        }
    }

    private static void save(Configuration configuration) {
        Path file = file(configuration);
        byte[] data = form(configuration);
        synchronized (ConfigStore.class) {
            if (!Arrays.equals(data, SEEN.get(configuration))) {
                try {
                    Path temp = Files.createTempFile(file.getParent(), configuration.getNameSpace(), ".tmp");
                    Files.write(temp, data);
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot write configuration " + file, e);
                }
                SEEN.put(configuration, data);
            }
        }
    }

    /**
     * The stored form of the holder values of the configuration.
     */
    private static byte[] form(Configuration configuration) {
        try {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Conf<?>> entry : holders(configuration).entrySet()) {
                values.put(entry.getKey(), plain(entry.getValue().value));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(values);
            }
            return bytes.toByteArray();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot store configuration " + configuration.getNameSpace(), e);
        }
    }

    private static void closeLock() {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
            if (lockChannel != null) {
                lockChannel.close();
            }
        } catch (IOException ignore) {
            // closing the channel releases the lock in any case
        } finally {
            fileLock = null;
            lockChannel = null;
        }
    }

    private static Path dir() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null) {
            dir = Paths.get(WorkContext.getCurrent().getPath(), "config-store").toString();
        }
        return Paths.get(dir).toAbsolutePath();
    }

    private static Path file(Configuration configuration) {
        return dir().resolve(configuration.getNameSpace() + SUFFIX);
    }

    private static void apply(Object owner, Map<String, Object> values) throws ReflectiveOperationException {
        for (Map.Entry<String, Conf<?>> entry : holders(owner).entrySet()) {
            if (values.containsKey(entry.getKey())) {
                ((Conf<Object>) entry.getValue()).value = restore(values.get(entry.getKey()));
            }
        }
    }

    /**
     * The holder fields of the object (its class and superclasses) by identifier.
     */
    private static Map<String, Conf<?>> holders(Object owner) {
        Map<String, Conf<?>> holders = new LinkedHashMap<String, Conf<?>>();
        for (Class<?> type = owner.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Conf.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
                    Identifier identifier = field.getAnnotation(Identifier.class);
                    field.setAccessible(true);
                    try {
                        holders.put(identifier == null ? field.getName() : identifier.value(), (Conf<?>) field.get(owner));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return holders;
    }

    /**
     * The form a value is stored in.
     */
    private static Object plain(Object value) throws ReflectiveOperationException {
        if (value instanceof UniqueKey) {
            HashMap<String, Object> fields = new HashMap<String, Object>();
            for (Map.Entry<String, Conf<?>> entry : holders(value).entrySet()) {
                fields.put(entry.getKey(), plain(entry.getValue().value));
            }
            return new StoredKey(value.getClass().getName(), fields);
        }
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object element : (Collection<?>) value) {
                list.add(plain(element));
            }
            return list;
        }
        return value;
    }

    private static Object restore(Object stored) throws ReflectiveOperationException {
        if (stored instanceof StoredKey) {
            StoredKey key = (StoredKey) stored;
            Constructor<?> constructor = Class.forName(key.type).getDeclaredConstructor();
            constructor.setAccessible(true);
            Object value = constructor.newInstance();
            apply(value, key.fields);
            return value;
        }
        if (stored instanceof Map) {
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) stored).entrySet()) {
                map.put(entry.getKey(), restore(entry.getValue()));
            }
            return map;
        }
        if (stored instanceof Collection) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object element : (Collection<?>) stored) {
                list.add(restore(element));
            }
            return list;
        }
        return stored;
    }

    /**
     * The stored form of a UniqueKey: its class and its holder values.
     */
    private static final class StoredKey implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String type;
        private final HashMap<String, Object> fields;

        StoredKey(String type, HashMap<String, Object> fields) {
            this.type = type;
            this.fields = fields;
        }
    }
}
