package com.drarovan.web.external.site;

/**
 * This exception is thrown when a user attempts to subscribe to the website newsletter but is already subscribed
 */
public class AlreadySubscribedException extends Exception {
}
