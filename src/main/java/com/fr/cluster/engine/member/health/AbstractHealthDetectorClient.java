package com.fr.cluster.engine.member.health;

import com.fr.health.detector.FineHealthDetectorClient;
import com.fr.locale.InterProviderFactory;
import com.fr.message.BaseMessage;
import com.fr.message.impl.BaseMessagePoolImpl;
import com.fr.stable.StringUtils;

import java.util.List;

/**
 * Base of the detectors; lets them remind the administrators through the message pool.
 */
public abstract class AbstractHealthDetectorClient implements FineHealthDetectorClient {

    /**
     * Posts the localized text of the template, filled with the params, to the message pool.
     */
    protected void inform(String templateId, List<Object> params) {
        String text = InterProviderFactory.getProvider().getLocText(templateId, params.toArray());
        BaseMessagePoolImpl.getInstance().insertMessage(BaseMessage.createBaseMessage(text, StringUtils.EMPTY));
    }
}
