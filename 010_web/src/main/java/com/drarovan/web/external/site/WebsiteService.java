package com.drarovan.web.external.site;

/**
 * A simple service for the website
 *
 */
public interface WebsiteService {

    /**
     * Processes a newsletter subscription request
     *
     * @param email the email address
     * @param optinCode the optin code
     */
    String subscribeForNewsletter(String email, String optinCode);


    /**
     * Processes a newsletter un-subscription request
     *
     * @param optoutCode the optout code
     */
    void unsubscribeFromNewsletter(String optoutCode);
}
