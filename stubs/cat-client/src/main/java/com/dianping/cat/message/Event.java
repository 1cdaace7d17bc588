// Stand-in for the CAT monitoring client: a point-in-time message.
package com.dianping.cat.message;

public interface Event extends Message {
}
