/*
 * Binds the list of Kafka appender settings from duiba.logback.appender.kafka[n]. Each entry names
 * a logger, its topic, an optional JSON field filter and queue settings.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback.appender;

import org.springframework.boot.context.properties.ConfigurationProperties;

import java.util.Map;

/**
 * Which loggers also send to Kafka, prefix {@code duiba.logback.appender}, e.g.
 * {@code duiba.logback.appender.kafka[0].logger-name=bizLog},
 * {@code duiba.logback.appender.kafka[0].topic=biz-log},
 * {@code duiba.logback.appender.kafka[0].match-json.type=order} (only JSON messages with
 * {@code "type":"order"}).
 */
@ConfigurationProperties(prefix = "duiba.logback.appender")
public class KafkaAppenderProperties {

    /**
     * Null when no kafka entries are configured; binding fills it through setKafka.
     */
    private Pattern[] kafka;

    /**
     * Returns the same array as getKafka.
     */
    public Pattern[] getPatterns() {
        return kafka;
    }

    public Pattern[] getKafka() {
        return kafka;
    }

    public void setKafka(Pattern[] kafka) {
        this.kafka = kafka;
    }

    /**
     * One indexed entry under kafka; its fields bind from kebab-case keys such as logger-name and
     * match-json.
     */
    public static class Pattern {

        private String loggerName;
        private String topic;
        private Map<String, String> matchJson;
        /**
         * The default queue size is 1024 * 5 = 5120.
         */
        private int queueSize = 1024 * 5;
        /**
         * Off unless set; its getter, getBlockWhenFull, uses the get prefix although the field is
         * a boolean.
         */
        private boolean blockWhenFull = false;

        public String getLoggerName() {
            return loggerName;
        }

        public void setLoggerName(String loggerName) {
            this.loggerName = loggerName;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public Map<String, String> getMatchJson() {
            return matchJson;
        }

        public void setMatchJson(Map<String, String> matchJson) {
            this.matchJson = matchJson;
        }

        public int getQueueSize() {
            return queueSize;
        }

        public void setQueueSize(int queueSize) {
            this.queueSize = queueSize;
        }

        public boolean getBlockWhenFull() {
            return blockWhenFull;
        }

        public void setBlockWhenFull(boolean blockWhenFull) {
            this.blockWhenFull = blockWhenFull;
        }
    }
}
