package com.selmevia.publisher.common;

/**
 * A client of the publisher's services.
 */
public interface PublisherClient {

}
