/*
 * Package-private two-value sign: negative or positive.
 */
package com.telvizo.labs.enviz.data;

enum Polarity {
    NEG,
    POS
}
