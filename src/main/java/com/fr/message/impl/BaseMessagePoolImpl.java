package com.fr.message.impl;

import com.fr.log.FineLoggerFactory;
import com.fr.message.BaseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the messages of this node for the administrators to read, and logs each one.
 */
public class BaseMessagePoolImpl {

    private static final BaseMessagePoolImpl INSTANCE = new BaseMessagePoolImpl();

    private final List<BaseMessage> messages = new ArrayList<BaseMessage>();

    public static BaseMessagePoolImpl getInstance() {
        return INSTANCE;
    }

    public void insertMessage(BaseMessage message) {
        synchronized (messages) {
            messages.add(message);
        }
        FineLoggerFactory.getLogger().warn("Message: {} {}", message.getMessage(), message.getUrl());
    }

    /**
     * The messages kept so far, oldest first.
     */
    public List<BaseMessage> getMessages() {
        synchronized (messages) {
            return new ArrayList<BaseMessage>(messages);
        }
    }
}
