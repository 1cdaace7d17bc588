/*
 * Binds ONS client settings under duiba.ons: the access key, the secret key and the name server
 * address at the top level, plus producer and consumer sections that each carry their own enable
 * flag and group.
 */
package cn.com.belrezo.ext.autoconfigure.ons;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Aliyun ONS clients, prefix {@code duiba.ons}: credentials, name server, one producer and one
 * consumer.
 */
@ConfigurationProperties(prefix = "duiba.ons")
public class OnsProperties {

    private String accessKey;
    private String secretKey;
    private String nameSrvAddr;
    /**
     * Both sections are created up front, so getProducer and getConsumer return a non-null object
     * unless a setter is given null.
     */
    private ProducerProperties producer = new ProducerProperties();
    private ConsumerProperties consumer = new ConsumerProperties();

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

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

    public static class ProducerProperties {
        /**
         * False by default, so the producer stays disabled unless duiba.ons.producer.enable is
         * set.
         */
        private boolean enable;
        private String group;
        /**
         * Kept as a String, with a default of 3000 milliseconds.
         */
        private String sendMsgTimeoutMillis = "3000";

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

        public String getSendMsgTimeoutMillis() {
            return sendMsgTimeoutMillis;
        }

        public void setSendMsgTimeoutMillis(String sendMsgTimeoutMillis) {
            this.sendMsgTimeoutMillis = sendMsgTimeoutMillis;
        }
    }

    public static class ConsumerProperties {
        /**
         * False by default, like the producer flag.
         */
        private boolean enable;
        /**
         * Binds from duiba.ons.consumer.group; it has no default, so it stays null unless set.
         */
        private String group;
        /** Comma-separated topics, each subscribed with all tags. */
        private String topics;
        /**
         * Also kept as a String; the default is 16.
         */
        private String maxReconsumeTimes = "16";
        /**
         * Defaults to 0 unless duiba.ons.consumer.consume-thread-nums is set.
         */
        private int consumeThreadNums = 0;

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

        public String getMaxReconsumeTimes() {
            return maxReconsumeTimes;
        }

        public void setMaxReconsumeTimes(String maxReconsumeTimes) {
            this.maxReconsumeTimes = maxReconsumeTimes;
        }

        public int getConsumeThreadNums() {
            return consumeThreadNums;
        }

        public void setConsumeThreadNums(int consumeThreadNums) {
            this.consumeThreadNums = consumeThreadNums;
        }
    }
}
