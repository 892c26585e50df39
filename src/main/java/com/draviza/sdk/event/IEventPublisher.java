package com.draviza.sdk.event;

/**
 * Publishes an event id with its arguments to every attached receiver.
 */
public interface IEventPublisher {

    void publish(int event, Object... args);
}
