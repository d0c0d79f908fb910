/*
 * Works out the identity of the current node and what it reports about itself. Node ID, UUID,
 * name, IP and port are read from and written to config/cluster.properties, and the file's values
 * are used only when its stored UUID matches this machine's UUID. The node name comes from the
 * properties file, then the database node store, then a local address and port match, then the
 * machine name. It also gathers node traits, including MD5 digests of the jars directly under lib,
 * and the module health held by the health recorder.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.core.PortDetectorService;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.member.traits.AddressTrait;
import com.fr.cluster.engine.member.traits.LibJarTrait;
import com.fr.cluster.engine.member.traits.MachineUUIDTrait;
import com.fr.cluster.engine.member.traits.StartTimeTrait;
import com.fr.general.GeneralUtils;
import com.fr.health.factory.FineModuleHealthFactory;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;
import com.fr.workspace.resource.WorkResourceOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NodePersistenceUtils {

    /**
     * Used when the file has no port entry, when a node's port is 0, and by isIPPortIdentical to
     * rule out a detector port left at this value.
     */
    static final int DEFAULT_PORT = 58312;
    private static final String PROP_ID_KEY = "id";
    private static final String PROP_PORT_KEY = "port";
    private static final String PROP_UUID_KEY = "uuid";
    private static final String PROP_NAME_KEY = "name";
    private static final String PROP_IP_KEY = "ip";

    private static final String DEFAULT_PORT_STR = String.valueOf(DEFAULT_PORT);
    private static final String PROPERTIES_PATH = StableUtils.pathJoin("config", "cluster.properties");

    //读取properties文件中信息
    private static String readClusterProperties(String key, String defaultValue) {
        // Returns defaultValue when the file cannot be opened, when the key is absent, or when
        // loading fails; a key present with an empty value returns that empty value.
        try (InputStream inputStream = ResourceIOUtils.read(PROPERTIES_PATH)) {
            if (null == inputStream) {
                return defaultValue;
            }

            Properties properties = new Properties();
            properties.load(inputStream);
            if (!properties.containsKey(key)) {
                return defaultValue;
            }
            return properties.getProperty(key);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return defaultValue;
    }

    private static void writeClusterProperties(String key, String value) {
        OutputStream outputStream = null;
        try {
            assert null != value;

            // Each call reloads the whole file, changes one key and stores every key back, so keys
            // written earlier are kept; value must be non-null, and the assert checks this only
            // when assertions are enabled.
            InputStream inputStream = ResourceIOUtils.read(PROPERTIES_PATH);
            Properties properties = new Properties();
            properties.load(inputStream);
            ResourceIOUtils.close(inputStream);
            properties.setProperty(key, value);

            outputStream = new WorkResourceOutputStream(PROPERTIES_PATH);
            properties.store(outputStream, "Properties of current node, please make sure these properties are correct!");
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        } finally {
            try {
                if (null != outputStream) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    private static boolean validateClusterProperties() {
        // A missing file is created and reported as invalid, so createNodeFromProperties returns
        // null on that call.
        if (!ResourceIOUtils.exist(PROPERTIES_PATH)) {
            ResourceIOUtils.createFile(PROPERTIES_PATH);
            return false;
        }

        String uuid = readClusterProperties(PROP_UUID_KEY, "");
        // 配置文件中的 uuid 和当前机器的 uuid 不匹配时,不使用配置文件中的信息
        return uuid.equals(GeneralUtils.getUUID());
    }

    /**
     * 从properties中读取当前节点的配置信息,校验不通过时返回null。
     *
     * @return ClusterNode
     */
    static FineClusterNode createNodeFromProperties() {
        if (validateClusterProperties()) {
            // Missing keys give null for ID, UUID, name and IP and the default port string for the
            // port; the UUID read here replaces the one build generated.
            String id = readClusterProperties(PROP_ID_KEY, null);
            String uuid = readClusterProperties(PROP_UUID_KEY, null);
            String name = readClusterProperties(PROP_NAME_KEY, null);
            String ip = readClusterProperties(PROP_IP_KEY, null);
            String port = readClusterProperties(PROP_PORT_KEY, DEFAULT_PORT_STR);

            // A port value that is not a decimal integer makes Integer.parseInt throw
            // NumberFormatException to the caller.
            FineClusterNode newNode = FineClusterNode.build(id, name, Integer.parseInt(port), ClusterNodeState.NotStarted);
            newNode.setIP(ip);
            newNode.setUuid(uuid);
            return newNode;
        } else {
            return null;
        }
    }

    public static String findCurrentNodeName() {
        // 1. 从cluster.properties读取名字
        String name = readClusterProperties(PROP_NAME_KEY, "");
        // An empty name in the file counts as absent and moves the search on to the database.
        if (StringUtils.isNotEmpty(name)) {
            return name;
        }

        // 2. 从数据库中读取当前节点的名字
        ClusterNode currentNode = ClusterDBPersistence.getInstance().getCurrent();
        if (currentNode != null && StringUtils.isNotEmpty(currentNode.getName())) {
            return currentNode.getName();
        }

        // 3. 从数据库中按IP和端口匹配节点找名字
        ClusterNode[] nodes = ClusterDBPersistence.getInstance().getAll();
        // Each database node is cast to FineClusterNode; the first one matching this machine's
        // addresses and port with a non-empty name wins, in the store's iteration order.
        for (ClusterNode node : nodes) {
            FineClusterNode fineClusterNode = (FineClusterNode) node;
            if (isIPPortIdentical(fineClusterNode)) {
                if (StringUtils.isNotEmpty(fineClusterNode.getName())) {
                    return fineClusterNode.getName();
                }
            }
        }

        // 4. 使用 machineName
        return MachineMarker.currentName();
    }

    private static boolean isIPPortIdentical(FineClusterNode node) {
        int port = PortDetectorService.getDetectorPort();
        // Example: with detector port 8080, a node whose IP is one of this machine's addresses and
        // whose HTTP port is 8080 matches; with detector port 58312 no node matches, whatever its
        // values.
        return ClusterEngineUtils.getAllAddresses().contains(node.getIP()) && port != DEFAULT_PORT && node.getHttpPort() == port;
    }

    public static void persistNodeToProperties(FineClusterNode node) {
        // Writes five keys through five separate read-modify-write cycles of the file, so none of
        // the node's values may be null.
        writeClusterProperties(PROP_ID_KEY, node.getID());
        writeClusterProperties(PROP_UUID_KEY, node.getUuid());
        writeClusterProperties(PROP_NAME_KEY, node.getName());
        writeClusterProperties(PROP_IP_KEY, node.getIP());
        // A port of 0 is written as 58312, the same default createNodeFromProperties falls back
        // to.
        writeClusterProperties(PROP_PORT_KEY, node.getHttpPort() == 0 ? DEFAULT_PORT_STR : String.valueOf(node.getHttpPort()));
    }

    static NodeTrait[] collectTraits() {
        // The start time is read at the moment of the call, so traits built at different moments
        // carry different start times.
        return new NodeTrait[]{
                new LibJarTrait(getAllJarMD5()),
                new MachineUUIDTrait(GeneralUtils.getUUID()),
                new AddressTrait(ClusterEngineUtils.getAllAddresses()),
                new StartTimeTrait(System.currentTimeMillis())
        };
    }

    private static Map<String, String> getAllJarMD5() {
        return collectJarMd5("lib");
    }

    private static Map<String, String> collectJarMd5(String path) {
        Map<String, String> md5Map = new HashMap<String, String>();
        // Only the top level of path is scanned; directories and names not ending in .jar are
        // skipped, and each digest is keyed by the bare file name.
        for (FineFileEntry child : ResourceIOUtils.listEntry(path)) {
            if (child.isDirectory() || !child.getName().endsWith(".jar")) {
                continue;
            }
            String jarFile = StableUtils.pathJoin(path, child.getName());
            String md5 = calculateMD5(jarFile);
            if (StringUtils.isNotEmpty(md5)) {
                md5Map.put(child.getName(), md5);
            }
        }
        return md5Map;
    }

    private static String calculateMD5(String path) {
        InputStream inputStream = ResourceIOUtils.read(path);
        try {
            if (null == inputStream) {
                // An unreadable jar yields an empty string, which collectJarMd5 then leaves out of
                // the map.
                return "";
            } else {
                // Arrays.toString renders the 16 digest bytes as signed decimals in brackets, such
                // as [12, -7, ...], not as hex.
                return Arrays.toString(DigestUtils.md5(inputStream));
            }
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        } finally {
            ResourceIOUtils.close(inputStream);
        }
        return "";
    }

    static FineHealthDetails[] collectModuleHealth() {
        return getAllModuleHealth();
    }

    private static FineHealthDetails[] getAllModuleHealth() {
        // Returns whatever details the recorder from FineModuleHealthFactory holds at the moment
        // of the call.
        return FineModuleHealthFactory.getRecorder().getHealthDetails();
    }
}
