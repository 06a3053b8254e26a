package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation; extra holds the participants by user id, each a struct with
 * "username" (bytes) and "icon_url".
 */
public class ForumConversation {
    public String conversationId;
    public String title;
    public String author;
    public Date date;
    public HashMap<String, Object> extra;
}
