package com.fr.io.base.msg;

import com.fr.locale.InterProviderFactory;
import com.fr.message.BaseMessage;
import com.fr.message.impl.BaseMessagePoolImpl;
import com.fr.stable.StringUtils;

/**
 * Posts the failures of the resource sync to the message pool of the administrators.
 */
public class FsyncMessagePublisher {

    private static final FsyncMessagePublisher INSTANCE = new FsyncMessagePublisher();

    public static FsyncMessagePublisher getInstance() {
        return INSTANCE;
    }

    /**
     * @param key    the locale key of the alert text
     * @param nodeId the node whose sync failed, filled into the text
     */
    public void alertException(String key, String nodeId) {
        String text = InterProviderFactory.getProvider().getLocText(key, nodeId);
        BaseMessagePoolImpl.getInstance().insertMessage(BaseMessage.createBaseMessage(text, StringUtils.EMPTY));
    }
}
