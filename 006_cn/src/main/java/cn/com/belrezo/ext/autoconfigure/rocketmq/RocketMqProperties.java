/*
 * Binds the duiba.rocketmq settings into one name-server address, a producer block, a main
 * consumer block and an array of further consumer blocks. The nested objects start non-null, so
 * reading producer or consumer settings without any configuration returns the defaults instead of
 * null. The message model is stored as text, and getMessageModelEnum turns it into the RocketMQ
 * enum when asked.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * RocketMQ clients, prefix {@code duiba.rocketmq}: the name server, one producer, one consumer and
 * up to three extra consumers ({@code duiba.rocketmq.extra-consumer[0..2]}).
 */
@ConfigurationProperties(prefix = "duiba.rocketmq")
public class RocketMqProperties {

    private String nameSrvAddr;
    /**
     * Created up front so that binding can fill in nested keys such as
     * duiba.rocketmq.producer.group.
     */
    private ProducerProperties producer = new ProducerProperties();
    private ConsumerProperties consumer = new ConsumerProperties();
    /**
     * Empty by default, so a loop over the extra consumers needs no null check when none are
     * configured.
     */
    private ConsumerProperties[] extraConsumer = new ConsumerProperties[0];

    public String getNameSrvAddr() {
        return nameSrvAddr;
    }

    public void setNameSrvAddr(String nameSrvAddr) {
        this.nameSrvAddr = nameSrvAddr;
    }

    public ProducerProperties getProducer() {
        return producer;
    }

    public void setProducer(ProducerProperties producer) {
        this.producer = producer;
    }

    public ConsumerProperties getConsumer() {
        return consumer;
    }

    public void setConsumer(ConsumerProperties consumer) {
        this.consumer = consumer;
    }

    public ConsumerProperties[] getExtraConsumer() {
        return extraConsumer;
    }

    public void setExtraConsumer(ConsumerProperties[] extraConsumer) {
        this.extraConsumer = extraConsumer;
    }

    public static class ProducerProperties {
        /**
         * False unless set; the same default applies to each consumer block.
         */
        private boolean enable;
        private String group;
        /**
         * Send timeout in milliseconds; the default of 3000 is three seconds.
         */
        private int sendMsgTimeoutMillis = 3000;

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public int getSendMsgTimeoutMillis() {
            return sendMsgTimeoutMillis;
        }

        public void setSendMsgTimeoutMillis(int sendMsgTimeoutMillis) {
            this.sendMsgTimeoutMillis = sendMsgTimeoutMillis;
        }
    }

    public static class ConsumerProperties {
        private boolean enable;
        private String group;
        /** Comma-separated topics, each subscribed with all tags. */
        private String topics;
        /**
         * Defaults to 16 when not configured.
         */
        private int maxReconsumeTimes = 16;
        private int consumeThreadNums = 0;
        /** CLUSTERING (default) or BROADCASTING. */
        private String messageModel = MessageModel.CLUSTERING.name();

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getTopics() {
            return topics;
        }

        public void setTopics(String topics) {
            this.topics = topics;
        }

        public int getMaxReconsumeTimes() {
            return maxReconsumeTimes;
        }

        public void setMaxReconsumeTimes(int maxReconsumeTimes) {
            this.maxReconsumeTimes = maxReconsumeTimes;
        }

        public int getConsumeThreadNums() {
            return consumeThreadNums;
        }

        public void setConsumeThreadNums(int consumeThreadNums) {
            this.consumeThreadNums = consumeThreadNums;
        }

        public String getMessageModel() {
            return messageModel;
        }

        public void setMessageModel(String messageModel) {
            this.messageModel = messageModel;
        }

        /**
         * The text is trimmed and upper-cased first, so " broadcasting " yields BROADCASTING. Any
         * other name makes Enum.valueOf throw IllegalArgumentException, and a null model throws
         * NullPointerException.
         */
        public MessageModel getMessageModelEnum() {
            return MessageModel.valueOf(messageModel.trim().toUpperCase());
        }
    }
}
