/*
 * Sits on top of ArchLayer, wraps the current repository in a "SYNC_"-prefixed repository and
 * keeps its files consistent with the other cluster nodes. construct must run first: it installs
 * the sync repository profile, connects a JGroups channel on the FILE_SYNC stack, builds the
 * ResourceSyncManager and the SyncContext and hands the context to ResourceSyncHelper. activate
 * then switches to the sync repository, starts listening and either starts the file monitor when
 * this node is calibration node or asks the cluster for a bootstrap sync; passive and destruct
 * undo this. The static block registers the sync repository factory when the class is initialized.
 */
package com.fr.io.sync;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.io.arch.ArchLayer;
import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.layer.RelyComponentLayer;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.sync.cluster.ResourceSyncHelper;
import com.fr.io.sync.cluster.ResourceSyncManager;
import com.fr.io.sync.repository.SyncRepositoryFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import org.jgroups.JChannel;

import java.util.Map;

/**
 * 协作层,负责本地文件与集群文件保持一致.
 */
public class SyncLayer extends RelyComponentLayer<ArchLayer, SyncContext> {
    /**
     * Prepended to the user repository name, e.g. a repository named "default" becomes
     * "SYNC_default".
     */
    private static final String SYNC_PREFIX = "SYNC_";

    static {
        ResourceModuleContext.getFactoryLoader().add(SyncRepositoryFactory.getInstance());
    }

    /**
     * Null until construct succeeds and again after destruct, so entrance returns null outside
     * that span.
     */
    private SyncContext syncContext;
    /**
     * Set by construct, cleared by passive once the switch back succeeds.
     */
    private String syncRepoName;

    public SyncLayer(ArchLayer archLayer) {
        super(archLayer);
    }

    @Override
    public SyncContext entrance() {
        return syncContext;
    }

    @Override
    public void activate() {
        // 使切换资源库成功
        try {
            // Relies on construct having set syncRepoName.
            ResourceModuleContext.getManager().mask(syncRepoName);
            //打开 cluster 开始监听
            ResourceSyncHelper.startListen();
            //检查当前是否校准节点（即主控节点）
            if (checkCalibrationNode()) {
                // 启动文件监听
                FineLoggerFactory.getLogger().info("Current node is Calibration Node");
                // Only the calibration node watches local files; every other node instead pulls
                // state from the cluster in the next branch.
                getRelyLayer().entrance().startMonitor();
            } else {
                ResourceSyncHelper.reqBootstrapSync();
            }
            // Runs after either branch, once listening and monitoring are set up.
            clearConsistenceMsg();
        } catch (RepositoryException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    @Override
    public void passive() {
        try {
            // syncRepoName is cleared only when the inherited overload returns without a
            // RepositoryException, so a failed switch keeps the name.
            passive(syncRepoName);
            syncRepoName = null;
        } catch (RepositoryException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    @Override
    public void construct() throws Exception {
        // The repository current at construct time becomes the concrete repository of the context;
        // its name and work root also shape the sync profile.
        ResourceRepository user = ResourceModuleContext.getCurrentRepo();
        syncRepoName = SYNC_PREFIX + user.getRepoName();
        // 资源相关的 RepositoryProfile，此处注册包装后的 RepositoryProfile
        RepositoryProfile profile = ProfileFactory.create("SYNC", syncRepoName, user.getWorkRoot());


        // 安装仓库
        ResourceModuleContext.getInstaller().install(profile);

        //初始化channel
        JChannel channel = initChannel();

        // 初始化资源协作组件
        ResourceSyncManager syncManager = new ResourceSyncManager(channel);

        // Built only after the channel is connected; if initChannel throws, syncContext stays null
        // and the helper is never given a context.
        syncContext = new SyncContext(getRelyLayer().entrance().getArchitecture(), user, syncManager);

        //初始化消息处理
        ResourceSyncHelper.setSyncContext(syncContext);
    }

    @Override
    public void destruct() throws Exception {
        // The helper is released before the context reference is dropped.
        destroySyncHelper();
        syncContext = null;
    }

    private void destroySyncHelper() {
        ResourceSyncHelper.destroy();
    }

    //初始化channel
    private JChannel initChannel() throws Exception {
        // A failed connect is logged, the channel closed and the failure thrown, so the build fails.
        JChannel channel = JChannelFactory.build(ProtocolStackType.FILE_SYNC);
        try {
            channel.connect(ProtocolStackType.FILE_SYNC.getName());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            // Closing before rethrowing keeps a half-built channel from staying open.
            channel.close();
            throw e;
        }
        return channel;
    }

    /**
     * The first node to see an empty calibration id claims it and returns true without rereading
     * the config; e.g. stored "" leads to updateCalibrationNode(current id) and true, otherwise
     * the stored id is compared with this machine's id.
     */
    public boolean checkCalibrationNode() {
        if (StringUtils.isEmpty(syncContext.getCalibrationNode())) {
            syncContext.updateCalibrationNode(MachineMarker.currentID());
            return true;
        }
        return syncContext.isCurrentCalibrationNode();
    }

    private void clearConsistenceMsg() {
        NodeTrait nodeTrait = ClusterBridge.getView().getCurrent().getTrait(NodeTrait.Type.CONSISTENCE);
        // The raw Map cast assumes the trait holds a map; persistence is updated only when a
        // "RESOURCES" entry was actually removed, so an absent entry costs no write.
        if (nodeTrait != null && nodeTrait.get() != null && ((Map) nodeTrait.get()).remove("RESOURCES") != null) {
            ClusterMemberModule.getClusterPersistence().updateNodeTrait(MachineMarker.currentID(), nodeTrait);
        }
    }
}
