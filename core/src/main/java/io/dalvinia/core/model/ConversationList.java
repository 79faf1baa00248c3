package io.dalvinia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a List of Conversation
 */
public class ConversationList extends ArrayList<Conversation> implements Serializable { }
