package com.milatro.messaging;

import java.util.List;

/**
 * Live-chat settings of a portal and its queues, as getChatProfile returns them.
 */
public class ChatProfile {
    public String id;
    public String portal;
    public int projectId;
    public String language;
    public String background;
    public boolean autoCreateTicket;
    public String popupAnswerUrl;
    public int agentMaxServe;
    public boolean enabled;
    public String businessHourId;
    public String hour;
    public boolean facebookAsLivechat;
    public boolean zaloAsLivechat;
    public String logoUrl;
    public List<Queue> queues;
}
