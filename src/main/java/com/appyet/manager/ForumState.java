package com.appyet.manager;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;

/**
 * What the user last chose on the forum screens, for the screen that opens it.
 */
public class ForumState {
    public ForumItem selectedItem;
    public ForumConversation conversation;
}
